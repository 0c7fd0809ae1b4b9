/**
 * A unit of work whose compute method returns an arbitrary result object.
 */
public interface Computation {
    Object compute();
}
