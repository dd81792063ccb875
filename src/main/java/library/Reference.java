package library;

/**
 * A verse reference held as its key "collection.book.chapter.verses", for example
 * "C01.JHN.3.16". A null key gives a reference with no parts.
 */
public class Reference {
    private final String referenceKey;
    private final String[] parts;

    public Reference(String referenceKey) {
        this.referenceKey = referenceKey;
        this.parts = referenceKey != null ? referenceKey.split("\\.") : new String[0];
    }

    public String getReferenceKey() {
        return referenceKey;
    }

    public String getCollectionId() {
        return getPart(0);
    }

    public String getBookId() {
        return getPart(1);
    }

    /**
     * 0 when the key has no chapter number.
     */
    public int getChapterNumber() {
        try {
            return Integer.parseInt(getPart(2));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getVerses() {
        return getPart(3);
    }

    private String getPart(int index) {
        return index < parts.length ? parts[index] : null;
    }
}
