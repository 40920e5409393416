/*
 * Stand-in for the AdMob mediation adapter, which no registry here serves: requests name its class
 * as the key of their network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
