/*
 * Declares an empty final class with no fields or methods.
 */
package belvirex.goodsstory;

public final class GestureExclusion$$ExternalSyntheticApiModelOutline0 {
}
