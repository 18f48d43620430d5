package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides which refined fullscreen ad presentation style to use for a given {@link NativeAd}
 * and builds the corresponding view, bound to the ad.
 */
public final class RefinedFullscreenAdRouter {

    /** Which presentation the router chose. */
    public enum Style {
        CINEMA_HERO,
        REWARD_DROP,
        PRIVATE_BANKING
    }

    /** Variant of reward view to use for reward ads. */
    public enum RewardStyle {
        REWARD_DROP_STANDARD,
        DUAL_CTA,
        FOCUSED
    }

    /** Variant of interstitial view to use for non-reward, non-financial ads. */
    public enum InterstitialStyle {
        /** See {@link RefinedInterstitialView}. */
        CINEMA_HERO,
        /** See {@link RefinedInterstitialGlassView}. */
        GLASS_CARD,
        /** See {@link RefinedInterstitialSplitView}. */
        APP_STORE_SPLIT
    }

    /** Variant of financial view to use for financial ads. */
    public enum FinancialTheme {
        /** See {@link RefinedFinancialView}. */
        DARK_PRIVATE_BANKING,
        /** See {@link RefinedFinancialLightView}. */
        LIGHT_TRUST_BANKING,
        /** See {@link RefinedFinancialFintechView}. */
        DARK_FINTECH
    }

    /**
     * Current default interstitial style. Defaults to {@link InterstitialStyle#CINEMA_HERO}; callers can
     * opt into a different treatment via {@link #setPreferredInterstitialStyle}.
     */
    private static InterstitialStyle preferredInterstitialStyle = InterstitialStyle.CINEMA_HERO;

    /** Current default reward style. Defaults to {@link RewardStyle#REWARD_DROP_STANDARD}. */
    private static RewardStyle preferredRewardStyle = RewardStyle.REWARD_DROP_STANDARD;

    /** Current default financial theme. Defaults to {@link FinancialTheme#DARK_PRIVATE_BANKING}. */
    private static FinancialTheme preferredFinancialTheme = FinancialTheme.DARK_PRIVATE_BANKING;

    /**
     * This class has static members only and is never instantiated.
     */
    private RefinedFullscreenAdRouter() {
    }

    /**
     * Sets the default financial-ad theme used when {@link #createAndBind} detects a financial ad.
     * Pass {@code null} to reset back to {@link FinancialTheme#DARK_PRIVATE_BANKING}.
     */
    public static void setPreferredFinancialTheme(FinancialTheme theme) {
        // Null resets to the default rather than being stored, so the switch in
        // createFinancialView never sees null.
        preferredFinancialTheme = (theme == null) ? FinancialTheme.DARK_PRIVATE_BANKING : theme;
    }

    /** Returns the currently configured default financial theme. */
    public static FinancialTheme getPreferredFinancialTheme() {
        return preferredFinancialTheme;
    }

    /**
     * Sets the default interstitial style used by {@link #createAndBind} for non-reward,
     * non-financial ads. Pass {@code null} to reset back to {@link InterstitialStyle#CINEMA_HERO}.
     */
    public static void setPreferredInterstitialStyle(InterstitialStyle style) {
        preferredInterstitialStyle = (style == null) ? InterstitialStyle.CINEMA_HERO : style;
    }

    /** Returns the currently configured default interstitial style. */
    public static InterstitialStyle getPreferredInterstitialStyle() {
        return preferredInterstitialStyle;
    }

    /**
     * Sets the default reward style used by {@link #createAndBind} when the caller asks for a
     * reward ad. Pass {@code null} to reset back to {@link RewardStyle#REWARD_DROP_STANDARD}.
     */
    public static void setPreferredRewardStyle(RewardStyle style) {
        preferredRewardStyle = (style == null) ? RewardStyle.REWARD_DROP_STANDARD : style;
    }

    /** Returns the currently configured default reward style. */
    public static RewardStyle getPreferredRewardStyle() {
        return preferredRewardStyle;
    }

    /**
     * Picks the best style for the given ad creative:
     * <ol>
     *   <li>If the ad is supplied as a rewarded placement, use {@link Style#REWARD_DROP}.</li>
     *   <li>Otherwise, if the copy looks financial (rates/APY/bonus/broker language), use
     *       {@link Style#PRIVATE_BANKING}.</li>
     *   <li>Otherwise, use {@link Style#CINEMA_HERO}.</li>
     * </ol>
     *
     * @param ad       the inflated native ad
     * @param isReward {@code true} if this creative is being shown inside a rewarded zone
     */
    public static Style pickStyle(NativeAd ad, boolean isReward) {
        // A reward placement always wins, and looksFinancial is not evaluated for it, so reward
        // ads never get a financial view.
        if (isReward) {
            return Style.REWARD_DROP;
        }
        // The ad is dereferenced here, so a null ad fails on every non-reward call.
        if (looksFinancial(ad)) {
            return Style.PRIVATE_BANKING;
        }
        return Style.CINEMA_HERO;
    }

    /**
     * Builds a refined view for the ad, pre-bound to it, and returns it ready to be added to a
     * parent. The reward amount/label populate the reward badge when the amount is positive.
     *
     * @param activity activity used to create the view
     * @param ad       the inflated native ad
     * @param isReward whether to decorate with the reward badge
     * @return a bound view
     */
    public static RefinedFullscreenAdView createAndBind(Activity activity, NativeAd ad, boolean isReward, int rewardAmount, String rewardLabel) {
        // The style group comes from the ad. The variant within each group comes from the static
        // preferences, which apply to every later call process-wide.
        Style style = pickStyle(ad, isReward);
        switch (style) {
            case REWARD_DROP: {
                return createRewardView(activity, ad, rewardAmount, rewardLabel);
            }
            case PRIVATE_BANKING: {
                return createFinancialView(activity, ad);
            }
            case CINEMA_HERO:
            default: {
                return createInterstitialView(activity, ad);
            }
        }
    }

    private static RefinedFullscreenAdView createInterstitialView(Activity activity, NativeAd ad) {
        // A null preference cannot reach this switch because the setter maps null to CINEMA_HERO.
        // The default branch is a fallback only.
        switch (preferredInterstitialStyle) {
            case GLASS_CARD: {
                RefinedInterstitialGlassView view = new RefinedInterstitialGlassView(activity);
                view.bind(ad);
                return view;
            }
            case APP_STORE_SPLIT: {
                RefinedInterstitialSplitView view = new RefinedInterstitialSplitView(activity);
                view.bind(ad);
                return view;
            }
            case CINEMA_HERO:
            default: {
                RefinedInterstitialView view = new RefinedInterstitialView(activity);
                view.bind(ad);
                return view;
            }
        }
    }

    private static RefinedFullscreenAdView createRewardView(Activity activity, NativeAd ad, int rewardAmount, String rewardLabel) {
        switch (preferredRewardStyle) {
            case DUAL_CTA: {
                RefinedRewardDualCTAView view = new RefinedRewardDualCTAView(activity);
                // The reward is set only for a positive amount, and before bind in all three
                // variants. A null rewardLabel is passed through as is.
                if (rewardAmount > 0) {
                    view.setReward(rewardAmount, rewardLabel);
                }
                view.bind(ad);
                return view;
            }
            case FOCUSED: {
                RefinedRewardFocusedView view = new RefinedRewardFocusedView(activity);
                if (rewardAmount > 0) {
                    view.setReward(rewardAmount, rewardLabel);
                }
                view.bind(ad);
                return view;
            }
            case REWARD_DROP_STANDARD:
            default: {
                RefinedRewardView view = new RefinedRewardView(activity);
                if (rewardAmount > 0) {
                    view.setReward(rewardAmount, rewardLabel);
                }
                view.bind(ad);
                return view;
            }
        }
    }

    private static RefinedFullscreenAdView createFinancialView(Activity activity, NativeAd ad) {
        // Both values are computed once, before the theme switch, and either may be null. All
        // three themes receive the same pair.
        CharSequence heroNumber = extractFinancialHighlight(ad);
        CharSequence heroSubtitle = extractFinancialSubtitle(ad);

        switch (preferredFinancialTheme) {
            case LIGHT_TRUST_BANKING: {
                RefinedFinancialLightView view = new RefinedFinancialLightView(activity);
                view.setHighlightNumber(heroNumber, heroSubtitle);
                view.bind(ad);
                return view;
            }
            case DARK_FINTECH: {
                RefinedFinancialFintechView view = new RefinedFinancialFintechView(activity);
                // The fintech view takes the pair through setHeroNumber; the other two themes use
                // setHighlightNumber.
                view.setHeroNumber(heroNumber, heroSubtitle);
                view.bind(ad);
                return view;
            }
            case DARK_PRIVATE_BANKING:
            default: {
                RefinedFinancialView view = new RefinedFinancialView(activity);
                view.setHighlightNumber(heroNumber, heroSubtitle);
                view.bind(ad);
                return view;
            }
        }
    }

    // ============================================================
    // Financial ad heuristics
    // ============================================================

    /**
     * Returns {@code true} when the ad creative looks financial enough to merit the private-banking
     * treatment. We combine signals across store, star rating, price, headline, body, advertiser, and CTA.
     */
    public static boolean looksFinancial(NativeAd ad) {
        // Every field is lowercased with safeLower, so the contains() checks below depend on all
        // keyword entries staying lowercase.
        String price = safeLower(ad.getPrice());
        String headline = safeLower(ad.getHeadline());
        String body = safeLower(ad.getBody());
        String advertiser = safeLower(ad.getAdvertiser());
        String cta = safeLower(ad.getCallToAction());

        // Each signal group adds at most once. The advertiser and keyword loops break on their
        // first hit, and the rate check reads the headline only when the price has no match.
        int score = 0;

        // 1. Percentages and financial-rate language (strongest single signal).
        if (FIN_NUMBER.matcher(price).find()) score += 3;
        else if (FIN_NUMBER.matcher(headline).find()) score += 2;

        // 2. Explicit monetary bonus amounts (e.g. "$500", "Earn $1,000"). Weighs more when the
        //    ad has no store and no star rating.
        String offerText = price + " " + headline + " " + body;
        if (FIN_DOLLAR_BONUS.matcher(offerText).find()) {
            // A dollar amount counts 2 only when both store and star rating are absent. Such an ad
            // also avoids the -2 below, so "$500 bonus" plus "apply now" scores 5, not 2.
            score += (TextUtils.isEmpty(ad.getStore()) && ad.getStarRating() == null) ? 2 : 1;
        }

        // 3. Financial CTAs ("open an account", "apply now", "get approved", "claim bonus").
        if (FIN_CTA.matcher(cta).find()) score += 3;

        // 4. Known advertiser / brand keywords.
        for (String brand : FIN_ADVERTISER_KEYWORDS) {
            if (advertiser.contains(brand)) {
                score += 2;
                break;
            }
        }

        // 5. Body / headline language typical of banking offers.
        for (String keyword : FIN_HEADLINE_KEYWORDS) {
            if (headline.contains(keyword) || body.contains(keyword)) {
                score += 1;
                break;
            }
        }

        // Negative signal: a store listing or star rating suggests an app install ad.
        if (!TextUtils.isEmpty(ad.getStore()) || ad.getStarRating() != null) {
            // One penalty applies whether store, star rating or both are present.
            score -= 2;
        }

        // Threshold of 3, worked through. A headline "Earn 4.5% APY" with no price scores 2 for
        // the rate and 1 for the "apy" keyword, so 3 counts as financial. The same ad with a store
        // listing drops to 1 and does not.
        return score >= 3;
    }

    private static final Pattern FIN_NUMBER = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*%|\\b(apy|apr)\\b",
            Pattern.CASE_INSENSITIVE);

    /** Matches explicit $-denominated amounts like "$500", "$1,000", "$10.50k". */
    private static final Pattern FIN_DOLLAR_BONUS = Pattern.compile(
            "\\$\\s*\\d[\\d,]*(?:\\.\\d+)?\\s*(k|m)?\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern FIN_CTA = Pattern.compile(
            "\\b(open\\s+(?:an?\\s+)?(?:account|card)|apply\\s+(?:now|today)"
                    + "|get\\s+approved|claim\\s+bonus|enroll\\s+now"
                    + "|start\\s+(?:saving|investing|trading))\\b",
            Pattern.CASE_INSENSITIVE);

    private static final String[] FIN_ADVERTISER_KEYWORDS = new String[]{
            "bank", "chase", "wells fargo", "capital one", "citi", "ally", "discover card",
            "credit", "mortgage", "lending", "invest", "financial", "wealth", "trading",
            "american express", "amex", "mastercard", "visa", "robinhood", "sofi", "marcus",
            "fidelity", "vanguard", "schwab", "synchrony", "barclays", "hsbc"
    };

    private static final String[] FIN_HEADLINE_KEYWORDS = new String[]{
            "apy", "apr", "interest", "cashback", "cash back", "savings", "checking",
            "credit card", "mortgage", "brokerage", "wealth", "trading", "loan",
            "refinance", "fdic", "sipc", "pre-approved", "low rate", "no fee",
            "zero fee", "balance transfer", "bonus offer"
    };

    // ============================================================
    // Hero-number extraction for the financial visual
    // ============================================================

    /**
     * Extracts the most "hero-worthy" fragment from an ad for the financial view. Priority order:
     * <ol>
     *   <li>The price field, if it contains a percentage / rate term / $-amount.</li>
     *   <li>Any percentage / $-amount fragment inside the headline.</li>
     *   <li>The price field as is, if non-empty.</li>
     *   <li>The full headline, if non-empty; otherwise null.</li>
     * </ol>
     */
    public static CharSequence extractFinancialHighlight(NativeAd ad) {
        String price = safe(ad.getPrice());
        if (!price.isEmpty() && (FIN_NUMBER.matcher(price).find() || FIN_DOLLAR_BONUS.matcher(price).find())) {
            return price;
        }
        String headline = safe(ad.getHeadline());
        if (!headline.isEmpty()) {
            // safe() does not lowercase, so this match depends on FIN_NUMBER being
            // CASE_INSENSITIVE for "APY" and "APR" to be found.
            Matcher m = FIN_NUMBER.matcher(headline);
            if (m.find()) {
                // A rate match wins over a dollar match, even when the dollar amount appears
                // earlier in the headline.
                return extendNumberPhrase(headline, m.start(), m.end());
            }
            Matcher dollarMatcher = FIN_DOLLAR_BONUS.matcher(headline);
            if (dollarMatcher.find()) {
                return extendNumberPhrase(headline, dollarMatcher.start(), dollarMatcher.end());
            }
        }
        // In this fallback the price is preferred even when it holds no number. Null is returned
        // only when both price and headline are empty.
        return price.isEmpty() ? (headline.isEmpty() ? null : headline) : price;
    }

    /**
     * Extracts a short subtitle for the financial view: prefers the body, then the advertiser.
     */
    public static CharSequence extractFinancialSubtitle(NativeAd ad) {
        String body = safe(ad.getBody());
        if (!body.isEmpty()) return body;
        String advertiser = safe(ad.getAdvertiser());
        // The "from " prefix is added only on the advertiser fallback; a non-empty body is
        // returned unchanged.
        if (!advertiser.isEmpty()) return "from " + advertiser;
        return null;
    }

    /**
     * Extends a numeric match to a reasonable phrase for display (e.g. "5.00% APY" rather than just
     * "5.00%"). We stop at the first character that is not whitespace, a letter or a dot, or after
     * 12 extra characters.
     */
    private static String extendNumberPhrase(String text, int start, int end) {
        int len = text.length();
        // Clamping guards against an end index past the text length.
        int stop = Math.min(len, end);
        int extraChars = 0;
        // The counter counts characters, not words. For "Earn 5.00% APY today!" the match "5.00%"
        // is extended by " APY today", 10 characters, and stops at "!", giving "5.00% APY today".
        while (stop < len && extraChars < 12) {
            char c = text.charAt(stop);
            // Digits, commas and other punctuation end the phrase. Dots are allowed so that
            // abbreviations such as "p.a." are kept.
            if (Character.isWhitespace(c) || Character.isLetter(c) || c == '.') {
                stop++;
                extraChars++;
                continue;
            }
            break;
        }
        // trim() drops the whitespace that the loop may have absorbed at the end.
        return text.substring(start, stop).trim();
    }

    private static String safe(CharSequence value) {
        return (value == null) ? "" : value.toString();
    }

    private static String safeLower(CharSequence value) {
        // Locale.US keeps lowercasing the same on every device. Without it, a Turkish locale would
        // turn "I" into a dotless i and miss keywords.
        return (value == null) ? "" : value.toString().toLowerCase(Locale.US);
    }
}
