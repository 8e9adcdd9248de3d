/*
 * Sends added annotations and removed ids for one note to the cloud as a JSON body, then rebuilds
 * the note's annotation list locally. runTask fills result, and onComplete and needsRetry both
 * read that result, so both assume runTask has run. On status 0 the merged annotations, sorted by
 * position, are set on the returned NoteEntry before the callback fires. All request data comes
 * from the listener that created the task.
 */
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
    /**
     * Written only by runTask and null until then.
     */
    private ValueHolder result = null;
    final AnnotationPushAccountListener listener;
    final Account2 account;

    AnnotationPushTask(AnnotationPushAccountListener listener, String key, RequestOptions requestOptions, Account2 account) {
        super(key, requestOptions);
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        JSONObject jsonObject = new JSONObject();
        // The note writes both the additions and the removals into one JSON object, which is sent
        // as a string.
        this.listener.note.fillJsonObjectWithAnnotations(jsonObject, this.listener.addedAnnotations, this.listener.removedIds);
        this.result = cloudBookApi.pushAnnotations(this.listener.note, jsonObject.toString());
    }

    @Override
    public void onError(String message) {
        this.listener.callback.onResult(this.listener.note, message, false);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            // Merge local, added and removed annotations by cloud id
            LinkedHashMap<String, NoteAnnotation> linkedHashMap = new LinkedHashMap<String, NoteAnnotation>();
            if (this.listener.note.getAnnotations() != null) {
                for (NoteAnnotation noteAnnotation : this.listener.note.getAnnotations()) {
                    linkedHashMap.put(noteAnnotation.getCloudId(), noteAnnotation);
                }
            }
            // A put with an existing cloud id replaces the value but keeps that key's first
            // insertion position, so an edited annotation takes the slot of the local one.
            // Example: local a, b and added b2, c give a, b2, c.
            if (this.listener.addedAnnotations != null) {
                for (NoteAnnotation noteAnnotation : this.listener.addedAnnotations) {
                    linkedHashMap.put(noteAnnotation.getCloudId(), noteAnnotation);
                }
            }
            // Removal runs last, so an id that is both added and removed ends up absent. Ids that
            // are not in the map are ignored.
            if (this.listener.removedIds != null) {
                for (Object object : this.listener.removedIds) {
                    linkedHashMap.remove(object);
                }
            }
            AnnotationStartComparator comparator = new AnnotationStartComparator(this);
            ArrayList<NoteAnnotation> arrayList = new ArrayList<NoteAnnotation>(linkedHashMap.values());
            // Collections.sort is stable and the comparator returns 0 for equal start positions,
            // so ties keep the map's order.
            Collections.sort(arrayList, comparator);
            ((NoteEntry)this.result.value).setAnnotations(arrayList.toArray(new NoteAnnotation[0]));
            // The callback gets the original note and the server's NoteEntry, which now carries
            // the merged list.
            this.listener.callback.onResult(this.listener.note, (NoteEntry)this.result.value, this.listener.requestTag);
        } else {
            // On any other status the reason goes out with the listener's flag as the third
            // argument.
            this.listener.callback.onResult(this.listener.note, this.result.reason, this.listener.flag);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
