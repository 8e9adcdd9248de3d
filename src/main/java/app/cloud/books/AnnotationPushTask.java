package app.cloud.books;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.main.reader.domain.api.CloudBookApi;

class AnnotationPushTask
extends AccountTask {
    private ValueHolder result = null;
    final AnnotationPushAccountListener this$1;
    final Account2 account;

    AnnotationPushTask(AnnotationPushAccountListener listener, String key, RequestOptions requestOptions, Account2 account) {
        super(key, requestOptions);
        this.this$1 = listener;
        this.account = account;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        JSONObject jsonObject = new JSONObject();
        this.this$1.note.fillJsonObjectWithAnnotations(jsonObject, this.this$1.addedAnnotations, this.this$1.removedIds);
        this.result = cloudBookApi.pushAnnotations(this.this$1.note, jsonObject.toString());
    }

    @Override
    public void onError(String message) {
        this.this$1.callback.onResult(this.this$1.note, message, false);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            // Merge local, added and removed annotations by cloud id
            LinkedHashMap<String, NoteAnnotation> linkedHashMap = new LinkedHashMap<String, NoteAnnotation>();
            if (this.this$1.note.getAnnotations() != null) {
                for (NoteAnnotation noteAnnotation : this.this$1.note.getAnnotations()) {
                    linkedHashMap.put(noteAnnotation.getCloudId(), noteAnnotation);
                }
            }
            if (this.this$1.addedAnnotations != null) {
                for (NoteAnnotation noteAnnotation : this.this$1.addedAnnotations) {
                    linkedHashMap.put(noteAnnotation.getCloudId(), noteAnnotation);
                }
            }
            if (this.this$1.removedIds != null) {
                for (Object object : this.this$1.removedIds) {
                    linkedHashMap.remove(object);
                }
            }
            AnnotationStartComparator comparator = new AnnotationStartComparator(this);
            ArrayList<NoteAnnotation> arrayList = new ArrayList<NoteAnnotation>(linkedHashMap.values());
            Collections.sort(arrayList, comparator);
            ((NoteEntry)this.result.value).setAnnotations(arrayList.toArray(new NoteAnnotation[0]));
            this.this$1.callback.onResult(this.this$1.note, (NoteEntry)this.result.value, this.this$1.requestTag);
        } else {
            this.this$1.callback.onResult(this.this$1.note, this.result.reason, this.this$1.flag);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
