package belvirex.pop.bubblegames.customads;

/**
 * Layout style of the native banner. AUTO picks the store layout for an ad with a store and the
 * plain layout otherwise.
 */
public enum NativeBannerLayoutStyle {
    AUTO
}
