/*
 * Runs one of several deferred actions chosen by kind, casting target and payload to the types
 * that action needs. The actions are: deliver an activity result, report a failed intent sender,
 * load a URL into a WebView, or forward a scroll update. Any other kind passes index and payload
 * to a result callback. Each kind must come with matching object types, or the casts throw
 * ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public final class DispatchTask implements Runnable {
	public final int kind;
	public final Object target;
	public final int index;
	public final Object payload;

	public DispatchTask(Object target, Object payload, int index, int kind) {
		this.kind = kind;
		this.target = target;
		this.index = index;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				ActivityRegistry activityRegistry = (ActivityRegistryImpl) target;
				Object value = ((MenuPresenterListener) payload).value;

				// index is the request code, and unknown codes are ignored. With no callback, the
				// result is stored under its key in parsedPendingResults. With a callback, it is
				// delivered only if the key was still marked as launched, and that mark is
				// cleared.
				String key = (String) activityRegistry.rcToKey.get(index);
				if (key != null) {
					RegistryEntry wrapper = (RegistryEntry) activityRegistry.keyToCallback.get(key);
					ActivityResultCallback callback = wrapper != null ? wrapper.callback : null;
					if (callback == null) {
						activityRegistry.pendingResults.remove(key);
						activityRegistry.parsedPendingResults.put(key, value);
					} else {
						if (activityRegistry.launchedKeys.remove(key)) {
							callback.onActivityResult(value);
						}
					}
				}
				return;
			}
			case 1: {
				ActivityRegistry activityRegistry = (ActivityRegistryImpl) target;
				IntentSender.SendIntentException e = (IntentSender.SendIntentException) payload;

				int requestCode = index;
				Intent intent = new Intent();
				intent.setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST");
				intent.putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e);
				// A failed intent sender is reported as cancelled, with the exception attached.
				int resultCode = Activity.RESULT_CANCELED;
				activityRegistry.dispatchResult(requestCode, resultCode, intent);

				return;
			}
			case 2: {
				WebContent webContent = (WebContent) target;
				String url = (String) payload;

				boolean isDestroyed = webContent.destroyed;
				int methodId = index;
				WebView webView = webContent.webView;
				// A destroyed view or a request id other than the current one is ignored, so a
				// late answer cannot replace a newer page.
				if (!isDestroyed && methodId == webContent.requestId) {
					if (url == null) {
						webContent.handleMissingUrl();
						return;
					}
					webView.setVisibility(View.VISIBLE);
					webView.loadUrl(url);
				}
				return;
			}
			case 3:
				((ScrollListener) target).onGreatestScrollPercentageIncreased(index, (Bundle) payload);
				return;
		}
		ResultCallback resultCallback = (ResultCallback) ((CallbackHolder) target).callback;
		resultCallback.onResult(index, payload);
		return;
	}
}
