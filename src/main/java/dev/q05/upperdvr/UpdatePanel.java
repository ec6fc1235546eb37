/*
 * Drives the update section of the recorder screen. A check finds a release, act() downloads it,
 * and a second act() installs it. Network and install work runs on one shared background thread.
 * Each outcome is posted back through a Handler to the thread that built the panel, where the
 * fields change and the screen is redrawn. An install first waits for the recorder to report it is
 * ready, then hands off to AppUpdates, whose results return through the observer registered in the
 * constructor. After dispose, queued callbacks are removed and late results are dropped through
 * the disposed flag.
 */
package dev.q05.upperdvr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UpdatePanel {
	/**
	 * One static thread shared by every panel instance, so checks, downloads, installs and
	 * abandons run one at a time in submission order.
	 */
	private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

	private final RecorderActivity host;
	/**
	 * Bound to the looper of the thread that constructs the panel; every posted callback changes
	 * panel fields on that thread.
	 */
	private final Handler ui = new Handler();
	private AppUpdates.Release release;
	private File apk;
	/**
	 * True while a check, download or install started here is pending; together with
	 * AppUpdates.installing() it blocks new actions through enabled().
	 */
	private boolean busy;
	/**
	 * Set while the Android confirmation screen started with request 81 is up; it stops dispose
	 * from abandoning the session and lets activityResult abandon it on cancel.
	 */
	private boolean confirmation;
	/**
	 * Set once this panel began an installation; dispose abandons only sessions this flag marks.
	 */
	private boolean ownsInstall;
	private boolean disposed;
	String status = "";
	String detail = "";

	UpdatePanel(RecorderActivity host) {
		this.host = host;
		AppUpdates.observe(this::result);
		AppUpdates.recover(host);
	}

	boolean enabled() {
		return !busy && !AppUpdates.installing();
	}

	String action() {
		// Empty until a check has found a release; the label reads download while no file exists,
		// and install once the download finished.
		return release == null ? "" : apk == null ? "Скачать" : "Установить";
	}

	/**
	 * Once disposed, the status text stays as it was and the screen is not invalidated.
	 */
	private void show(String value, String diagnostic) {
		if(disposed) {
			return;
		}
		status = value;
		detail = diagnostic;
		host.chrome.invalidate();
	}

	void check() {
		if(!enabled()) {
			return;
		}
		busy = true;
		// Previous results are cleared so action() shows no button while the check runs.
		release = null;
		apk = null;
		show("Проверка обновлений…", "");
		WORK.execute(() -> {
			try {
				AppUpdates.Release found = AppUpdates.check(host);
				// Posted back so that fields change only on the handler's thread; the disposed
				// check drops a result that arrives after dispose.
				ui.post(() -> {
					if(disposed) {
						return;
					}
					busy = false;
					release = found;
					show(
							found == null ? "Установлена последняя версия" : "Доступна версия " + found.name,
							found == null ? "" : "Загрузка не прерывает запись"
					);
				});
			} catch(Exception e) {
				// failure posts to the handler itself, so the worker can call it directly.
				failure(
						"Не удалось проверить обновления",
						"Проверьте интернет и повторите проверку",
						e
				);
			}
		});
	}

	void act() {
		if(!enabled() || release == null) {
			return;
		}
		if(apk == null) {
			download();
		} else {
			install();
		}
	}

	private void download() {
		busy = true;
		AppUpdates.Release selected = release;
		show("Загрузка и проверка обновления…", "Запись продолжается");
		WORK.execute(() -> {
			try {
				File file = AppUpdates.download(host, selected);
				ui.post(() -> {
					if(disposed) {
						return;
					}
					busy = false;
					apk = file;
					show(
							"Версия " + selected.name + " загружена",
							"Устанавливайте на стоянке: запись ненадолго прервётся"
					);
				});
			} catch(Exception e) {
				failure(
						"Не удалось загрузить обновление",
						"Проверьте интернет и нажмите «Скачать» ещё раз",
						e
				);
			}
		});
	}

	private void install() {
		// Without the unknown-sources permission, the system settings for this package are opened
		// and nothing else happens; the user presses install again after granting it.
		if(!host.getPackageManager().canRequestPackageInstalls()) {
			show(
					"Разрешите установку обновлений",
					"Вернитесь в настройки и нажмите «Установить»"
			);
			try {
				Intent source = new Intent(
						Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + host.getPackageName())
				);
				host.startActivity(source);
			} catch(RuntimeException ignored) {
				show(
						"Настройки установки недоступны",
						"Попробуйте открыть их в настройках Android"
				);
			}
			return;
		}
		// If AppUpdates refuses to begin, no flag is set and the panel stays idle.
		if(!AppUpdates.beginInstallation()) {
			return;
		}
		ownsInstall = true;
		busy = true;
		show(
				"Завершение текущего ролика…",
				"После установки или отмены запись возобновится"
		);
		AppUpdates.Release selected = release;
		File selectedApk = apk;
		// The deadline is 18 000 ms ahead on the elapsed-realtime clock, which wall-clock changes
		// do not move.
		awaitRecorder(
				selected,
				selectedApk,
				SystemClock.elapsedRealtime() + 18_000L
		);
	}

	/**
	 * Polls every 100 ms until RecorderService reports it is ready, then runs the install on the
	 * worker, so an 18 s deadline allows about 180 polls before a timeout. Install exceptions and
	 * the timeout are passed to AppUpdates.report as failure results, like any other install
	 * outcome.
	 */
	private void awaitRecorder(AppUpdates.Release selected, File selectedApk, long deadline) {
		if(disposed) {
			return;
		}
		if(RecorderService.updateReady()) {
			WORK.execute(() -> {
				try {
					AppUpdates.install(host, selected, selectedApk);
				} catch(Exception e) {
					AppUpdates.report(
							host,
							new AppUpdates.InstallResult(
									PackageInstaller.STATUS_FAILURE,
									null,
									e.getMessage()
							)
					);
				}
			});
			return;
		}
		if(SystemClock.elapsedRealtime() >= deadline) {
			AppUpdates.report(
					host,
					new AppUpdates.InstallResult(
							PackageInstaller.STATUS_FAILURE,
							null,
							"UPDATE_TIMEOUT"
					)
			);
			return;
		}
		// Re-posting instead of sleeping keeps the handler's thread free, and dispose can cancel
		// the pending poll.
		ui.postDelayed(() -> awaitRecorder(selected, selectedApk, deadline), 100L);
	}

	private void failure(String message, String diagnostic, Exception e) {
		Log.w("Q05Dvr", "Update panel: " + message, e);
		ui.post(() -> {
			if(disposed) {
				return;
			}
			busy = false;
			show(message, diagnostic);
		});
	}

	/**
	 * Receives install outcomes registered through AppUpdates.observe.
	 */
	private void result(AppUpdates.InstallResult value) {
		if(disposed) {
			return;
		}
		// A pending user action opens the system confirmation screen; with no intent, or when
		// launching it throws, the session is abandoned.
		if(value.status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			try {
				if(value.confirmation != null) {
					confirmation = true;
					host.startActivityForResult(value.confirmation, 81);
					show("Подтвердите установку в окне Android", "");
					return;
				}
			} catch(RuntimeException ignored) {
			}
			AppUpdates.abandon(host);
			return;
		}
		// Any final status clears all install flags so enabled() can become true again.
		confirmation = false;
		ownsInstall = false;
		busy = false;
		if(value.status == PackageInstaller.STATUS_SUCCESS) {
			// Cleared so the action button disappears after a successful install.
			release = null;
			apk = null;
			show("Обновление установлено", "");
		} else if(value.status == PackageInstaller.STATUS_FAILURE_ABORTED) {
			show("Установка отменена", "Запись возобновляется автоматически");
		} else {
			show("Не удалось установить обновление", value.diagnosticText(host));
		}
	}

	/**
	 * Abandons only when the confirmation screen this panel launched was cancelled while an
	 * install is still running.
	 */
	void activityResult(int request, int result) {
		if(
				request == 81
				&& result == Activity.RESULT_CANCELED
				&& confirmation
				&& AppUpdates.installing()
		) {
			confirmation = false;
			AppUpdates.abandon(host);
		}
	}

	void dispose() {
		disposed = true;
		AppUpdates.observe(null);
		ui.removeCallbacksAndMessages(null);
		// Abandons only a session this panel started that is not waiting on the confirmation
		// screen; it runs on the worker after any work already queued.
		if(ownsInstall && AppUpdates.installing() && !confirmation) {
			WORK.execute(() -> AppUpdates.abandon(host));
		}
	}
}
