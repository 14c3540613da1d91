package ru.zallavex.btcounter;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host (Robolectric), named in robolectric.properties: its own ViewAnimator shadow
 * keeps the displayed child apart from the field that TextSwitcher.setText reads, so every second
 * count would show a stale text. This shadow implements nothing, so Android's own code runs.
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends ShadowViewGroup {
}
