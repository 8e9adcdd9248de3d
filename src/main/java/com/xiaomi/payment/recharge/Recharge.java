package com.xiaomi.payment.recharge;

import android.content.Context;

import com.norlatix.common.base.BaseFragment;

/**
 * Top interface for top-up channels.
 */
public interface Recharge {

    /**
     * Get the entry fragment of this channel.
     *
     * @param fromTransitFragment whether to enter through the transit fragment or not
     * @return A Fragment class, will be instantiated later
     */
    Class<? extends BaseFragment> getEntryFragment(boolean fromTransitFragment);

    /**
     * Get the channel name.
     *
     * @return The string of channel name.
     */
    String getChannel();

    /**
     * Get the {@link RechargeMethodParser} used by this channel.
     *
     * @return A recharge method parser.
     */
    RechargeMethodParser getParser();

    /**
     * True means the flow may continue without the user choosing a denomination.
     */
    boolean canSkipDenomChosen();

    /**
     * Reports whether this channel can be offered in the given context.
     */
    boolean available(Context context);
}
