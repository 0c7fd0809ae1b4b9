/**
 * List type with no members of its own.
 */
public final class ResultList extends ObjectList {

}
