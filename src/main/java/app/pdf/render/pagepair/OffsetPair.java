package app.pdf.render.pagepair;

class OffsetPair extends OffsetBase {
    public long start = -1;
    public long end = -1;
}
