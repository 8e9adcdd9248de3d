package app.document.view.spread;

interface ChapterListener {
    public abstract void onStart(RequestState req);

    public abstract void onUpdate(RequestState req);

    public abstract void onStop(RequestState req);
}
