/*
 * Adds a share button to a screen: it snapshots the graph view to a PNG in the cache directory,
 * asks the subclass for the recording to share, and offers a chooser of targets. The recording's
 * concrete type picks localized text for a tweet, Facebook post or email, built from durations,
 * percentages and short dates. Twitter posts run on the application thread pool after a WebView
 * OAuth login stores a token, and Facebook helpers restore or open a publish session and upload
 * the photo. Both go through one editable text dialog, and enableShareButton must be called before
 * onResume for the button to appear.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.activeband.ABWorkoutRecording;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public abstract class ScreenSharable extends ScreenTip {

	/**
	 * Used both to truncate tweet text in trimTweet and as the character limit of the edit box in
	 * share().
	 */
	public static final int MAX_TWEET_LENGTH = 117;

	/**
	 * Permission requested when a new Facebook session is opened for publishing in
	 * getFacebookSession(StatusCallback).
	 */
	private static final String FACEBOOK_PUBLISH_ACTIONS_PERMISSION = "publish_actions";

	/**
	 * Callback for the edit dialog in share(): share receives the graph file and the edited text
	 * on the positive button, canceled runs on the negative button.
	 */
	private interface Sharer {
		public int maxStatusLen();
		public void share(File graph, String message);
		public void canceled();
	}

	/**
	 * Read only in onResume, so enableShareButton has no visible effect until the screen next
	 * resumes; the default false hides the button.
	 */
	private boolean shareEnabled = false;


	/**
	 * Network work is submitted here so twitter4j calls stay off the UI thread.
	 */
	private ScheduledThreadPoolExecutor getThreadPool() {
		return ChronometerApplication.getApplication().getThreadPool();
	}

	/**
	 * Callers include thread pool workers, so the dialog is built on the UI thread; params are the
	 * format arguments for the message resource.
	 */
	private void showErrorDialog(final int titleResId, final int msgResId, final Object... params) {
		getLatchedActivity().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						newDialogBuilder()
						.setTitle(titleResId)
						.setMessage(getResources().getString(msgResId, params))
						.setNegativeButton(R.string.general_ok, null)
						.show();
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// When enabled, the progress rings are hidden and the share button takes their place;
		// otherwise the button is GONE and takes no layout space.
		if (shareEnabled) {
			getRoot().findViewById(R.id.layoutProgressRings).setVisibility(View.INVISIBLE);
			View shareButton = getRoot().findViewById(R.id.buttonShare);
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						View view = getRoot().findViewById(R.id.layoutGraph);
						// The snapshot is written before the recording is checked, so graph.png is
						// rewritten even when the "nothing to share" dialog follows.
						File graphFileName = makeFileAttachment(view, "graph.png");
	
						Object shareRecording = getShareRecording();
						if (null == shareRecording) {
							showNothingToShareDialog();
						} else {
							showShareDialog(graphFileName, shareRecording);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			getRoot().findViewById(R.id.buttonShare).setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the view at its current laid-out size into an ARGB_8888 bitmap, 4 bytes per pixel, so
	 * a 1080 by 600 view takes about 2.6 MB; a view not yet laid out has zero size and
	 * Bitmap.createBitmap throws.
	 */
	private Bitmap createBitmap(View view) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		view.draw(c);

		return bmp;
	}

	/**
	 * The fixed name in the cache directory means each share overwrites the previous image; the
	 * stream is closed in finally even if compression fails, and a false result from compress
	 * becomes an IOException. PNG is lossless, so the quality argument has no effect.
	 */
	private File makeFileAttachment(View view, String fileName) throws IOException {
		File f = new File(getLatchedActivity().getCacheDir(), fileName);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			Bitmap bmp = createBitmap(view);
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				throw new IOException("Bitmap.compress failed");
			}
		} finally {
			fos.close();
		}

		return f;
	}

	/**
	 * Must return the view that holds the share button, the progress rings layout and the graph
	 * layout.
	 */
	protected abstract View getRoot();
	/**
	 * Null makes the click show the "nothing to share" dialog; a type not handled by the
	 * formatters below yields empty text.
	 */
	protected abstract Object getShareRecording();


	/**
	 * Returns this so it can be chained after construction.
	 */
	public ScreenSharable enableShareButton() {
		shareEnabled = true;
		return this;
	}

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	/**
	 * ABSleepRecording is not matched here and gets an empty string, which getEmailSubject passes
	 * into the sleep subject for that type.
	 */
	private String getDateString(Object recording) {
		if (recording instanceof ABSleepSummary) {
			return getDateFromSecs(((ABSleepSummary)recording).startDateGMT());
		} else if (recording instanceof ABActivitySummary) {
			return getDateFromSecs(((ABActivitySummary)recording).startDateGMT());
		} else if (recording instanceof ABWorkoutRecording) {
			return getDateFromSecs(((ABWorkoutRecording)recording).startDateGMT());
		} else {
			return "";
		}
	}

	/**
	 * Input is seconds since the epoch; the product is a long, so the conversion to milliseconds
	 * does not overflow. The format is the default locale's short date.
	 */
	private String getDateFromSecs(long secs) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(secs * 1000));
	}

	private String getTimeFromSecs(long secs) {
		// Lowercased, so a time like "3:05 PM" becomes "3:05 pm".
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(secs * 1000)).toLowerCase();
	}

	/**
	 * Only the two largest units are shown: 45 gives the seconds plural for 45; 125 gives 2
	 * minutes and 5 seconds; 3725 gives 62 minutes, which becomes 1 hour and 2 minutes, dropping
	 * the 5 seconds.
	 */
	private String getDurationString(int durationSecs) {
		int hours;
		int minutes;
		int seconds;

		if (durationSecs < 60) {
			return getResources().getQuantityString(R.plurals.format_second, durationSecs, durationSecs);
		} else {
			minutes = durationSecs / 60;
			seconds = durationSecs - minutes * 60;
			if (minutes < 60) {
				return getResources().getString(R.string.format_duration,
						getResources().getQuantityString(R.plurals.format_minute, minutes, minutes),
						getResources().getQuantityString(R.plurals.format_second, seconds, seconds));
			} else {
				hours = minutes / 60;
				minutes = minutes - hours * 60;
				return getResources().getString(R.string.format_duration,
						getResources().getQuantityString(R.plurals.format_hour, hours, hours),
						getResources().getQuantityString(R.plurals.format_minute, minutes, minutes));
			}
		}
	}

	/**
	 * Picks a Facebook string resource by the recording's runtime type; an unmatched type returns
	 * the empty string.
	 */
	private String getFacebookMessage(Object recording) {
		String msg = "";
		if (recording instanceof ABSleepSummary) {
			ABSleepSummary sleepSummary = (ABSleepSummary) recording;

			// Percentages are truncated by the int cast: 18000 light seconds of 28800 total is
			// 62.5, shown as 62.
			msg = getResources().getString(R.string.facebook_log_sleep,
					getDurationString(sleepSummary.totalSleepTimeSecs()),
					(int) (100.0F * sleepSummary.totalLightSleepTimeSecs() / sleepSummary.totalSleepTimeSecs()),
					(int) (100.0F * sleepSummary.totalDeepSleepTimeSecs() / sleepSummary.totalSleepTimeSecs()),
					getDateFromSecs(sleepSummary.startDateGMT()));
		} else if (recording instanceof ABActivitySummary) {
			ABActivitySummary activitySummary = (ABActivitySummary) recording;

			// Steps are shown as a percentage of the goal threshold, truncated and not capped, so
			// 12500 of 10000 gives 125.
			msg = getResources().getString(R.string.facebook_log_steps,
					activitySummary.totalSteps(),
					getDateString(recording),
					(int)(100.0F * activitySummary.totalSteps() / ABDatabase.database().userConfig().goal().completedThreshold()));
		} else if (recording instanceof ABWorkoutRecording) {
			ABWorkoutRecording workoutRecording = (ABWorkoutRecording) recording;

			// The start time is passed twice, once as a short date and once as a lowercased short
			// time.
			msg = getResources().getString(R.string.facebook_log_activity,
					workoutRecording.steps(),
					getDurationString(workoutRecording.durationSecs()),
					getDateFromSecs(workoutRecording.startDateGMT()),
					getTimeFromSecs(workoutRecording.startDateGMT()));
		} else if (recording instanceof ABSleepRecording) {
			ABSleepRecording sleepRecording = (ABSleepRecording) recording;

			// Total sleep here is deep plus light only; with 5400 deep and 21600 light the total
			// is 27000, giving 80 light and 20 deep.
			int deepSecs = sleepRecording.sleepSlotSummary().totalSleepSecsDeep();
			int lightSecs = sleepRecording.sleepSlotSummary().totalSleepSecsLight();
			msg = getString(R.string.facebook_log_sleep,	getDurationString(deepSecs + lightSecs),
					(int)(100.0F * lightSecs / (deepSecs + lightSecs)),
					(int)(100.0F * deepSecs / (deepSecs + lightSecs)),
					getDateFromSecs(sleepRecording.startDateGMT()));
		}
		return msg;
	}

	/**
	 * Same branches and arguments as getFacebookMessage with tweet resources; the result is not
	 * shortened here, since twitterShare trims it.
	 */
	private String getTweetMessage(Object recording) {
		String msg = "";
		if (recording instanceof ABSleepSummary) {
			ABSleepSummary sleepSummary = (ABSleepSummary) recording;

			msg = getResources().getString(R.string.tweet_log_sleep,
					getDurationString(sleepSummary.totalSleepTimeSecs()),
					(int) (100.0F * sleepSummary.totalLightSleepTimeSecs() / sleepSummary.totalSleepTimeSecs()),
					(int) (100.0F * sleepSummary.totalDeepSleepTimeSecs() / sleepSummary.totalSleepTimeSecs()),
					getDateFromSecs(sleepSummary.startDateGMT()));
		} else if (recording instanceof ABActivitySummary) {
			ABActivitySummary activitySummary = (ABActivitySummary) recording;

			msg = getResources().getString(R.string.tweet_log_steps,
					activitySummary.totalSteps(),
					getDateString(recording),
					(int)(100.0F * activitySummary.totalSteps() / ABDatabase.database().userConfig().goal().completedThreshold()));
		} else if (recording instanceof ABWorkoutRecording) {
			ABWorkoutRecording workoutRecording = (ABWorkoutRecording) recording;

			msg = getResources().getString(R.string.tweet_log_activity,
					workoutRecording.steps(),
					getDurationString(workoutRecording.durationSecs()),
					getDateFromSecs(workoutRecording.startDateGMT()),
					getTimeFromSecs(workoutRecording.startDateGMT()));
		} else if (recording instanceof ABSleepRecording) {
			ABSleepRecording sleepRecording = (ABSleepRecording) recording;

			int deepSecs = sleepRecording.sleepSlotSummary().totalSleepSecsDeep();
			int lightSecs = sleepRecording.sleepSlotSummary().totalSleepSecsLight();
			msg = getString(R.string.tweet_log_sleep,	getDurationString(deepSecs + lightSecs),
					(int)(100.0F * lightSecs / (deepSecs + lightSecs)),
					(int)(100.0F * deepSecs / (deepSecs + lightSecs)),
					getDateFromSecs(sleepRecording.startDateGMT()));
		}
		return msg;
	}

	/**
	 * Both sleep types share one subject; the date comes from getDateString.
	 */
	private String getEmailSubject(Object recording) {
		if (recording instanceof ABSleepSummary ||
				recording instanceof ABSleepRecording) {
			return getResources().getString(R.string.email_subject_log_sleep, getDateString(recording));
		} else if (recording instanceof ABActivitySummary) {
			return getResources().getString(R.string.email_subject_log_steps, getDateString(recording));
		} else if (recording instanceof ABWorkoutRecording) {
			return getResources().getString(R.string.email_subject_log_activity, getDateString(recording));
		} else {
			return "";
		}
	}

	/**
	 * Same branch structure and arguments as getFacebookMessage, using the email body resources.
	 */
	private String getEmailBody(Object recording) {
		String msg = "";
		if (recording instanceof ABSleepSummary) {
			ABSleepSummary sleepSummary = (ABSleepSummary) recording;

			msg = getResources().getString(R.string.email_body_log_sleep,
					getDurationString(sleepSummary.totalSleepTimeSecs()),
					(int) (100.0F * sleepSummary.totalLightSleepTimeSecs() / sleepSummary.totalSleepTimeSecs()),
					(int) (100.0F * sleepSummary.totalDeepSleepTimeSecs() / sleepSummary.totalSleepTimeSecs()),
					getDateFromSecs(sleepSummary.startDateGMT()));
		} else if (recording instanceof ABActivitySummary) {
			ABActivitySummary activitySummary = (ABActivitySummary) recording;

			msg = getResources().getString(R.string.email_body_log_steps,
					activitySummary.totalSteps(),
					getDateString(recording),
					(int)(100.0F * activitySummary.totalSteps() / ABDatabase.database().userConfig().goal().completedThreshold()));
		} else if (recording instanceof ABWorkoutRecording) {
			ABWorkoutRecording workoutRecording = (ABWorkoutRecording) recording;

			msg = getResources().getString(R.string.email_body_log_activity,
					workoutRecording.steps(),
					getDurationString(workoutRecording.durationSecs()),
					getDateFromSecs(workoutRecording.startDateGMT()),
					getTimeFromSecs(workoutRecording.startDateGMT()));
		} else if (recording instanceof ABSleepRecording) {
			ABSleepRecording sleepRecording = (ABSleepRecording) recording;

			int deepSecs = sleepRecording.sleepSlotSummary().totalSleepSecsDeep();
			int lightSecs = sleepRecording.sleepSlotSummary().totalSleepSecsLight();
			msg = getString(R.string.email_body_log_sleep,	getDurationString(deepSecs + lightSecs),
					(int)(100.0F * lightSecs / (deepSecs + lightSecs)),
					(int)(100.0F * deepSecs / (deepSecs + lightSecs)),
					getDateFromSecs(sleepRecording.startDateGMT()));
		}
		return msg;
	}

	private void showNothingToShareDialog() {
		newDialogBuilder()
				.setTitle(R.string.popup_title_share)
				.setMessage(R.string.popup_text_nothing_to_share)
				.setPositiveButton(R.string.general_ok, null)
				.show();
	}

	/**
	 * Constant order sets the order of entries in the share chooser and the index mapping in its
	 * click handler, so a new constant also needs a case there; stringRedId is the label resource.
	 */
	private enum ShareType {
		TWITTER(R.string.popup_share_twitter),
		EMAIL(R.string.popup_share_email);

		final int stringRedId;

		ShareType(int stringRedId) {
			this.stringRedId = stringRedId;
		}
	}


	public void showShareDialog(final File fileToShare, final Object recording) {

		// Labels are built in values() order so the chooser's which index maps back through
		// ShareType.values()[which].
		String[] shares = new String[ShareType.values().length];

		for (int i = 0; i < shares.length; ++i) {
			shares[i] = getResources().getString(ShareType.values()[i].stringRedId);
		}

		newDialogBuilder()
				.setTitle(R.string.popup_title_share)
				.setItems(shares, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (ShareType.values()[which]) {
						case TWITTER:
							twitterShare(fileToShare, getTweetMessage(recording));
							break;
						case EMAIL:
							// The recipient is the stored user email only for NORMAL accounts;
							// other account types get an empty address.
							Utils.emailFile(getLatchedActivity(), fileToShare, 
									(Settings.getUserAccountType() == Settings.AccountType.NORMAL ?
									Settings.getUserEmail() : ""), 
									getEmailSubject(recording), getEmailBody(recording));
							break;
						}
					}
				})
				.setNegativeButton(R.string.general_button_cancel, null)
				.show();

	}


	/**
	 * Forwards the result to the active Facebook session so a login started by openForPublish can
	 * finish; without a session only the superclass handles it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook resume
		Session session = Session.getActiveSession();
		if (null != session) {
			session.onActivityResult(getLatchedActivity(), requestCode, resultCode, data);
		}
	}

//TWITTER
	private String trimTweet(String msg) {
		if (msg.length() > MAX_TWEET_LENGTH) {
			msg = msg.substring(0, MAX_TWEET_LENGTH);
		}
		return msg;
	}

	/**
	 * Only the access token is checked; without one, authorization runs first and then calls this
	 * method again with the same arguments, when the token is present. If authorization fails,
	 * that call never happens.
	 */
	private void twitterShare(final File graph, final String message) {
		if (Settings.getTwitterAccessToken() == null) {
			twitterAuthorize(new Runnable() {
				@Override
				public void run() {
					twitterShare(graph, message);
				}
			});
		} else {
			share(R.string.popup_share_twitter, graph, trimTweet(message), new Sharer() {
				@Override
				public void share(final File graph, final String message) {
					// A new client is built for each post from the stored credentials, and the
					// graph is attached as media; success shows nothing, while a TwitterException
					// shows an error dialog through the UI thread.
					getThreadPool().submit(new Runnable() {
						@Override
						public void run() {
							try {
								Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
										.setOAuthConsumerKey(Config.getTwitterConsumerKey())
										.setOAuthConsumerSecret(Config.getTwitterConsumerSecret())
										.setOAuthAccessToken(Settings.getTwitterAccessToken())
										.setOAuthAccessTokenSecret(Settings.getTwitterAccessTokenSecret())
										.build()).getInstance();

								twitter.updateStatus(new StatusUpdate(message)
									.media(graph));

							} catch (TwitterException te) {
								te.printStackTrace();
								showErrorDialog(R.string.popup_title_twitter_login, R.string.twitter_share_error, te.getMessage());
							}
						}
					});
				}

				@Override
				public void canceled() {
				}

				@Override
				public int maxStatusLen() {
					return MAX_TWEET_LENGTH;
				}
			}); 
		}
	}

	/**
	 * Shows a dialog containing a WebView, fetches a request token on the pool, then loads its
	 * authorization URL. The WebView catches the redirect that carries oauth_verifier, closes the
	 * dialog, trades the verifier for an access token on the pool, stores it in Settings, and
	 * posts onAuthorized to the screen's view.
	 */
	private void twitterAuthorize(final Runnable onAuthorized) {
		final Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(Config.getTwitterConsumerKey())
				.setOAuthConsumerSecret(Config.getTwitterConsumerSecret())
				.build()).getInstance();
		// Reporting itself as a text editor lets the soft keyboard appear for the login page
		// fields inside the dialog.
		final WebView webAuthView = new WebView(getLatchedActivity()) {
			@Override
			public boolean onCheckIsTextEditor() {
				return true;
			}
			};

		final AlertDialog dialog = newDialogBuilder()
				.setTitle(R.string.popup_title_twitter_login)
				.setView(webAuthView)
				.setNegativeButton(R.string.general_button_cancel, null)
				.create();

		// A one-element array lets the worker store the request token where the final anonymous
		// redirect handler can read it; the redirect can only follow the page load, which happens
		// after the token is set.
		final RequestToken[] requestToken = new RequestToken[1];
		webAuthView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				//Handles the oauth redirect 
				Uri uri = Uri.parse(url);
				final String verifier = uri.getQueryParameter("oauth_verifier");

				// Returning false lets the WebView load the ordinary pages of the login flow
				// itself.
				if (null == verifier) { // verifier only present on the OAuth redirect
					return false;
				}

				dialog.dismiss();

				// At this point everything is done in the WebView - exchange the 
				// verifier for the access token. 
				getThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						AccessToken accessToken;
						try {
							accessToken = twitter.getOAuthAccessToken(requestToken[0], verifier);
						} catch (TwitterException te) {
							te.printStackTrace();
							showErrorDialog(R.string.popup_title_twitter_login, R.string.twitter_auth_error, te.getMessage());
							return;
						}

						Settings.setTwitterAccessToken(
								accessToken.getToken(), accessToken.getTokenSecret());

						// Posting to the screen's view runs the continuation on the UI thread,
						// which twitterShare needs because it builds dialogs.
						getView().post(onAuthorized);
					}
				});
				return true;
			}
		});

		dialog.show();
		// The dialog is shown before the request token exists, so it stays blank until the posted
		// loadUrl runs; on failure the dialog is dismissed and an error shown.
		getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					requestToken[0] = twitter.getOAuthRequestToken();
				} catch (TwitterException te) {
					te.printStackTrace();
					dialog.dismiss();
					showErrorDialog(R.string.popup_title_twitter_login, R.string.twitter_auth_error, te.getMessage());
					return;
				}

				webAuthView.post(new Runnable() {
					@Override
					public void run() {
						webAuthView.loadUrl(requestToken[0].getAuthorizationURL());
					}
				});
			}
		});
	}


// FACEBOOK
	private void facebookShare(final File graph, final String message) {
		// The sent flag makes the share dialog open at most once even if the callback reports an
		// opened state more than once; the session is saved to preferences before sharing, and
		// states other than opened or login failure are ignored.
		getFacebookSession(new Session.StatusCallback() {
			boolean sent = false;
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (!sent && state.isOpened()) {
					saveFacebookSession();
					sent = true;
					facebookShare(session, graph, message);
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					showErrorDialog(R.string.popup_title_facebook_login, R.string.facebook_login_error);
				}
			}
		});
	}

	/**
	 * Uploads the graph as a photo with the edited text as its message; error text prefers the
	 * user-facing message and falls back to the raw error message.
	 */
	private void facebookShare(final Session session, final File graph, final String message) {
		share(R.string.popup_share_facebook, graph, message, new Sharer() {
			@Override
			public void share(File graph, String message) {
				Request request;
				try {
					request = Request.newUploadPhotoRequest(session, graph, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							if (response.getError() != null) {
								String msg = response.getError().getErrorUserMessage();
								if (msg == null) {
									msg = response.getError().getErrorMessage();
								}
								showErrorDialog(R.string.popup_title_facebook_login, R.string.facebook_share_error, msg);
							}
						}
					});
				} catch (IOException e) {
					showErrorDialog(R.string.popup_title_facebook_login, 
							R.string.facebook_share_error, e.getMessage());
					return;
				}
				// The message parameter is added after the request is built and before it runs; an
				// IOException while building it shows an error and sends nothing.
				request.getParameters().putString("message", message);
				request.executeAsync();
			}

			@Override
			public void canceled() {
			}

			@Override
			public int maxStatusLen() {
				return 256;
			}
		});

	}

	/**
	 * Returns the active session if open, otherwise one restored from the token cached in shared
	 * preferences; the result can be null or not open.
	 */
	protected Session getFacebookSession() {
		Session activeSession = Session.getActiveSession();
		if (activeSession == null || !activeSession.isOpened()) {
			SharedPreferencesTokenCachingStrategy tcs = new SharedPreferencesTokenCachingStrategy(
					getLatchedActivity());
			activeSession = Session.restoreSession(getLatchedActivity(), tcs, null, tcs.load());
		}
		return activeSession;
	}

	/**
	 * Calls back at once with OPENED if an open session is found or restored; otherwise opens a
	 * new active session for publishing, passing this screen so the login result comes back
	 * through onActivityResult.
	 */
	protected void getFacebookSession(Session.StatusCallback statusCallback) {
		Session activeSession = getFacebookSession();
		if (activeSession != null && activeSession.isOpened()) {
			statusCallback.call(activeSession, SessionState.OPENED, null);
		} else {
			SharedPreferencesTokenCachingStrategy tcs = new SharedPreferencesTokenCachingStrategy(
					getLatchedActivity());
			Session restoredSession = Session.restoreSession(getLatchedActivity(), tcs, null, tcs.load());	

			if (null != restoredSession && restoredSession.isOpened()) {
				statusCallback.call(restoredSession, SessionState.OPENED, null);
			} else {
				Session session = new Session(getLatchedActivity());
				Session.setActiveSession(session);
				session.openForPublish(new Session.OpenRequest(this).setPermissions(
										FACEBOOK_PUBLISH_ACTIONS_PERMISSION).setCallback(statusCallback));
			}
		}
	}

	/**
	 * Serializes the active session into a Bundle and stores it through the shared preferences
	 * cache that getFacebookSession restores from.
	 */
	protected void saveFacebookSession() {
		Session session = Session.getActiveSession();
		if (null != session) {
			Bundle outState = new Bundle();
			Session.saveSession(session, outState);
			new SharedPreferencesTokenCachingStrategy(getLatchedActivity()).save(outState);
		}
	}

	/**
	 * Closes the session and clears its tokens, unsets it as active, and wipes the preferences
	 * cache even when no session was active.
	 */
	protected void clearFacebookSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
		new SharedPreferencesTokenCachingStrategy(getLatchedActivity()).clear();
	}

	/**
	 * Shared edit dialog for every target: one listener serves both buttons and dispatches on
	 * which, so positive sends the current text and negative calls canceled.
	 */
	private void share(int shareTitleId, final File graph, String message, final Sharer sharer) {
		View shareView = getLatchedActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);
		final TextView textView = (TextView) shareView.findViewById(R.id.text);
		// Input filters also apply to setText, so a prefilled message longer than 117 characters
		// is cut here.
		textView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_TWEET_LENGTH)} );
		textView.setText(message);
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sharer.share(graph, textView.getText().toString());
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					sharer.canceled();
					break;
				}
			}
		};

		newDialogBuilder()
			.setTitle(shareTitleId)
			.setView(shareView)
			.setNegativeButton(R.string.general_button_cancel, onClick)
			.setPositiveButton(R.string.general_button_share, onClick)
			.show();

		// Focus is requested after show so the text box receives the cursor when the dialog opens.
		textView.requestFocus();
	}
}
