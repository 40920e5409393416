/*
 * Stand-in for the Consent SDK's ConsentForm, which no registry here serves: load() reports the
 * form loaded at once, and show() offers the options it was built with in a plain dialog and
 * hands the choice to the listener.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

	private final Context context;
	private final ConsentFormListener listener;
	private final List<String> labels = new ArrayList<String>();
	private final List<ConsentStatus> choices = new ArrayList<ConsentStatus>();

	private ConsentForm(Builder builder) {
		context = builder.context;
		listener = builder.listener;
		if (builder.personalized) {
			labels.add("Personalized ads");
			choices.add(ConsentStatus.PERSONALIZED);
		}
		if (builder.nonPersonalized) {
			labels.add("Non-personalized ads");
			choices.add(ConsentStatus.NON_PERSONALIZED);
		}
		if (builder.adFree) {
			labels.add("Ad-free");
			choices.add(ConsentStatus.UNKNOWN);
		}
	}

	public void load() {
		listener.onConsentFormLoaded();
	}

	public void show() {
		new AlertDialog.Builder(context)
				.setCancelable(false)
				.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConsentStatus status = choices.get(which);
						listener.onConsentFormClosed(status, status == ConsentStatus.UNKNOWN);
					}
				})
				.show();
		listener.onConsentFormOpened();
	}

	public static class Builder {
		private final Context context;
		private ConsentFormListener listener = new ConsentFormListener() {
		};
		private boolean personalized;
		private boolean nonPersonalized;
		private boolean adFree;

		/**
		 * The privacy policy URL is ignored in this stub, unlike the Consent SDK, whose form shows
		 * that policy.
		 */
		public Builder(Context context, URL privacyPolicy) {
			this.context = context;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalized = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalized = true;
			return this;
		}

		public Builder withAdFreeOption() {
			adFree = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
