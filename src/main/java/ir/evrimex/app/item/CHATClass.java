package ir.evrimex.app.item;

/**
 * One stored chat: the name of its own table and the name shown in the archive.
 */
public class CHATClass {
    /**
     * Both are null until set, and the setters store them as given.
     */
    private String id, name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
