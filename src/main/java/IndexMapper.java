/**
 * Abstract rule that turns a message list position into another index.
 */
public abstract class IndexMapper {

	public abstract int map(int messageListIndex);
}
