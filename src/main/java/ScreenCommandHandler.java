/**
 * Adds no members of its own; it only extends HandlerBase.
 */
public abstract interface ScreenCommandHandler extends HandlerBase {
}
