/**
 * Marker for a decode progress observer; callers pass null.
 */
public interface ProgressListener {

}
