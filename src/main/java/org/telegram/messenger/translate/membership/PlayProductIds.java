package org.telegram.messenger.translate.membership;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Maps membership plan ids to Google Play monthly / yearly subscription product ids.
 * Plans may carry explicit {@code googleProductId*} values, which take precedence.
 */
public abstract class PlayProductIds {

  /**
   * @param period {@code "yearly"} (case-insensitive) selects the yearly product, anything else monthly
   */
  @Nullable
  public static String forPlan(@Nullable MembershipPaymentHelper.PlanItem plan, String period) {
    if (plan == null) {
      return null;
    }
    // Explicit ids from the plan win over the built-in defaults, and are trimmed. A period of null
    // or anything but "yearly" selects monthly.
    String fromPlan = "yearly".equalsIgnoreCase(period) ? plan.googleProductIdYearly : plan.googleProductIdMonthly;
    if (!TextUtils.isEmpty(fromPlan)) {
      return fromPlan.trim();
    }
    return forPlanId(plan.id, period);
  }

  @Nullable
  public static String forPlanId(int planId, String period) {
    // For example, plan 2 with "YEARLY" gives "pro_1y", and plan 2 with null gives "pro_1m".
    boolean yearly = "yearly".equalsIgnoreCase(period);
    switch (planId) {
      case 1:
        return yearly ? "basic_1y" : "basic_1m";
      case 2:
        return yearly ? "pro_1y" : "pro_1m";
      case 3:
        return yearly ? "premium_1y" : "premium_1m";
      default:
        return null;
    }
  }

  /**
   * True when the plan has an explicit yearly product, or a default yearly product and a yearly price.
   */
  public static boolean hasYearly(@Nullable MembershipPaymentHelper.PlanItem plan) {
    if (plan == null) {
      return false;
    }
    if (!TextUtils.isEmpty(plan.googleProductIdYearly)) {
      return true;
    }
    // A default yearly id alone is not enough; the plan also needs a yearly price or price text.
    if (forPlanId(plan.id, "yearly") == null) {
      return false;
    }
    return !TextUtils.isEmpty(plan.yearlyPriceText) || !TextUtils.isEmpty(plan.yearlyPrice);
  }

  /**
   * True when the plan is flagged for Google Play or has a default monthly product id.
   */
  public static boolean supportsGooglePlay(@Nullable MembershipPaymentHelper.PlanItem plan) {
    if (plan == null) {
      return false;
    }
    if (plan.supportsGooglePlay) {
      return true;
    }
    // Plans 1 to 3 always count as supported, even without the flag.
    return forPlanId(plan.id, "monthly") != null;
  }
}
