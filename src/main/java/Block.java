/**
 * Pairs an x, y position with a hash and a data list: the int form stores the hash as the list's
 * sole Integer, and the list form keeps the given list and hashes it.
 */
public final class Block {
    public int hash;
    private ObjectList data;
    public int x;
    public int y;

    public Block(int x, int y, int hash) {
        this.hash = hash;
        this.x = x;
        this.y = y;
        data = new ObjectList();
        data.add(new java.lang.Integer(hash));
    }

    public Block(int x, int y, ObjectList data) {
        this.hash = data.hashCode();
        this.x = x;
        this.y = y;
        this.data = data;
    }
}
