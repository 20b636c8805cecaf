package imports;

/** One file shared into the wallet: its name, MIME type and base64 content. */
public final class ImportedFile {

    public final String name;
    public final String type;
    public final String data;

    public ImportedFile(String name, String type, String data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }
}
