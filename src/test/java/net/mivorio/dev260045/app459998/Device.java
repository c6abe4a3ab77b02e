/*
 * Plays the system's part under Robolectric for the app's tests. It keeps one instance per Service
 * class and answers binds for AudioService and AudioCacheService with those instances' binders. It
 * drains the intents the app starts, running IntentServices through onHandleIntent on the calling
 * thread and other services through onStartCommand with rising start ids. An HTTP server for
 * stubs/radio is started once per process and shared by every Device. screen turns an activity's
 * visible views into text for assertions.
 */
package net.mivorio.dev260045.app459998;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, for the start command and the tests: it runs the services that the app
 * starts or binds (started intents one after another, IntentServices on the calling thread),
 * tells the shadow MediaPlayer about the media it plays, and reads screens as text. The stand-in
 * radio server (stubs/radio) runs beside it.
 */
final class Device
{
	/**
	 * Static so one server serves every Device. It stays null when another process already holds
	 * the port, and each new Device then tries again.
	 */
	private static com.sun.net.httpserver.HttpServer radioServer;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadow = shadowOf(app);
	/**
	 * One instance per service class, shared by binds and started intents.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Intents Robolectric records as started when the app only binds; run skips them.
	 */
	private final java.util.Set<Intent.FilterComparison> bindOnly = new java.util.HashSet<Intent.FilterComparison>();
	/**
	 * Incremented before each onStartCommand, so start ids begin at 1.
	 */
	private int startId;
	/** The actions of the started intents that were run, in order. */
	final java.util.List<String> handled = new java.util.ArrayList<String>();

	Device()
	{
		startRadioServer();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Every source the player is given is a minute of audio, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindable(AudioService.class, "net.mivorio.dev260045.app459998.audio.action.START",
			"net.mivorio.dev260045.app459998.audio.action.PLAY");
		// (String) null passes one null action, so a bind intent with no action reaches the cache
		// service.
		bindable(AudioCacheService.class, (String) null);
		// FilterComparison matches action, data, type, component and categories but ignores
		// extras.
		bindOnly.add(new Intent.FilterComparison(new Intent("net.mivorio.dev260045.app459998.audio.action.START", null,
			app, AudioService.class)));
		bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
	}

	static synchronized void startRadioServer()
	{
		// Only the first call in the process starts the server.
		if (radioServer != null)
			return;
		try
		{
			radioServer = radioserver.RadioServer.start(new File("stubs/radio"));
		}
		catch (java.net.BindException inUse)
		{
			// Another run on this machine serves the same stubs/radio already.
		}
		catch (IOException e)
		{
			throw new IllegalStateException("The stand-in radio server did not start", e);
		}
	}

	/** Bind intents with these actions reach the one running instance of the service. */
	private void bindable(Class<? extends Service> type, String... actions)
	{
		// onBind is called once, and every listed action gets that same binder, so each bind
		// reaches the instance that service holds.
		IBinder binder = service(type).onBind(new Intent(app, type));
		for (String action : actions)
		{
			shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), binder);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Runs what the app has started until nothing is left to do. */
	void run()
	{
		// Capped at 200 intents, so services that keep starting each other end in an exception
		// rather than a hang.
		for (int round = 0; round < 200; round++)
		{
			// Idled before each intent, so posted work that starts services is seen by the next
			// getNextStartedService.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null)
				return;
			// Robolectric lists a bind among the started services; a bind alone starts nothing.
			if (bindOnly.contains(new Intent.FilterComparison(intent)))
				continue;
			// String.valueOf records an intent without an action as null text.
			handled.add(String.valueOf(intent.getAction()));
			Class<?> type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(type))
			{
				// Handled here, one at a time, rather than on the service's own worker thread.
				IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(Service.class), intent)
					.create().get();
				// Called through reflection because onHandleIntent is protected; this skips
				// onStartCommand and the worker thread.
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
					ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			}
			else
			{
				// Other services reuse the instance from service, so a started intent and a bind
				// see the same object.
				service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			}
		}
		throw new IllegalStateException("The app keeps starting services");
	}

	/** Starts the activity a tap asked for, and runs what it starts. */
	<T extends Activity> ActivityController<T> open(Activity from)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		try
		{
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, resume and visible before run
			// executes the services it started.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			run();
			return controller;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** What a screen shows: its title, then each text of its views, a list's rows in order. */
	static String screen(Activity activity)
	{
		// Title in brackets on the first line, then the texts of the decor view.
		return "[" + activity.getTitle() + "]\n" + screen(activity.getWindow().getDecorView());
	}

	static String screen(View view)
	{
		StringBuilder text = new StringBuilder();
		appendTexts(view, text, "");
		return text.toString();
	}

	private static void appendTexts(View view, StringBuilder text, String indent)
	{
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof RecyclerView || view instanceof ListView)
		{
			// Laid out first, since a list that has not been laid out has no child rows.
			layout(view);
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				text.append(indent).append("- row ").append(i).append(":");
				// Row contents get a one-space indent, which also drops their newlines so each row
				// stays on one line, e.g. - row 0: Song A (Play).
				appendTexts(((ViewGroup) view).getChildAt(i), text, " ");
				text.append("\n");
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				appendTexts(((ViewGroup) view).getChildAt(i), text, indent);
		}
		else if (view instanceof android.widget.ImageButton && view.getContentDescription() != null)
		{
			// Only image buttons with a content description appear, in parentheses.
			text.append(indent).append("(").append(view.getContentDescription()).append(")").append(indent.isEmpty() ? "\n" : "");
		}
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			TextView textView = (TextView) view;
			// Bold text is wrapped in asterisks, e.g. *Station*.
			boolean bold = textView.getTypeface() != null && (textView.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0;
			text.append(indent).append(bold ? "*" : "").append(textView.getText()).append(bold ? "*" : "")
				.append(indent.isEmpty() ? "\n" : "");
		}
	}

	/** Lays a list out at a phone's size, so that it makes its rows. */
	static void layout(View view)
	{
		// Exactly 1080 by 1920 pixels, so the list makes as many rows as fit on such a screen.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
	}
}
