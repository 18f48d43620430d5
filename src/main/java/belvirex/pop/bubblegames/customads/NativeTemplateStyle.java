package belvirex.pop.bubblegames.customads;

/**
 * Style holder handed to the PopTemplateView templates by their caller; the templates only keep
 * it and lay themselves out again.
 */
public class NativeTemplateStyle {
}
