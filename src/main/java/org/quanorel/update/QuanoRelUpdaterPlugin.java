/*
 * Exposes an in-app updater to a Godot game through four script-callable methods that check a
 * remote JSON manifest, download and verify a newer build of the running app, and hand it to
 * Android's PackageInstaller. Each operation takes a token from a generation counter, and every
 * step checks that token so stale work stops and sends no signals. Network, file and session I/O
 * run on one single-thread worker, while permission screens and installer confirmation run on the
 * main thread through a handler. The manifest, download and verification state stay in volatile
 * fields between calls, so download_install depends on an earlier successful check_updates.
 * Progress reaches the game as "update_event" signals carrying a JSON payload and the token.
 */
package org.quanorel.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Godot lifecycle callbacks track whether the activity is in the foreground, react to the
 * returning settings screen, and shut everything down on destroy.
 */
public final class QuanoRelUpdaterPlugin extends GodotPlugin {
    /**
     * Action set on the broadcast Intent that prepareSession hands to PackageInstaller as the
     * commit callback.
     */
    static final String INSTALL_ACTION = "com.example.quanorel.UPDATE_RESULT";
    /**
     * Request code for the unknown-sources settings screen; onMainActivityResult matches it to
     * call finishSettings.
     */
    private static final int UNKNOWN_SOURCES_REQUEST = 58738;
    /**
     * Static weak handle to the most recently constructed plugin, reachable through instance()
     * without keeping a destroyed plugin alive.
     */
    private static WeakReference<QuanoRelUpdaterPlugin> active = new WeakReference<>(null);
    /**
     * Operation counter; a token is current only while it equals this value and the plugin is not
     * disposed.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * A single thread runs the queued tasks in order, so a cleanup queued by cancel starts only
     * after the interrupted task has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * foreground follows pause and resume; awaitingSettings is true only while the unknown-sources
     * settings screen may still be open.
     */
    private volatile boolean disposed, foreground = true, awaitingSettings;
    private volatile Future<?> task;
    /**
     * The open HTTPS connection, kept so nextOperation can disconnect it from another thread and
     * break off a transfer.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Manifest entry accepted by the last check, or null when there is nothing newer to install.
     */
    private volatile Release release;
    /**
     * APK that already passed verification, reused by a repeated download_install until
     * deleteOwnedDownloads clears it.
     */
    private volatile File verifiedFile;
    /**
     * Id of the PackageInstaller session this plugin owns, or -1 when it owns none.
     */
    private volatile int installSession = -1;
    /**
     * Installer confirmation Intent kept while Android waits for the user, so Install can reopen
     * it later.
     */
    private volatile Intent confirmationIntent;

    /**
     * The newest instance replaces the static handle.
     */
    public QuanoRelUpdaterPlugin(Godot godot) { super(godot); active = new WeakReference<>(this); }
    static QuanoRelUpdaterPlugin instance() { return active.get(); }
    @Override
    public String getPluginName() { return "QuanoRelUpdater"; }
    @Override
    public Set<SignalInfo> getPluginSignals() {
        // The signal's two arguments are the JSON payload built in event and the operation token.
        return Collections.singleton(new SignalInfo("update_event", String.class, Integer.class));
    }
    @Override
    public View onMainCreate(Activity activity) {
        // Deletes leftover update files and abandons this app's installer sessions from earlier
        // runs, queued on the worker so startup does not wait for it.
        worker.execute(() -> { deleteOwnedDownloads(); abandonOrphanSessions(); });
        return null;
    }

    @UsedByGodot
    public String installed_info() {
        JSONObject response = new JSONObject();
        try {
            PackageInfo installed = installedPackage();
            response.put("version_name", installed.versionName);
            response.put("version_code", versionCode(installed));
        } catch (Exception ignored) {}
        return response.toString();
    }

    @UsedByGodot
    public int check_updates() {
        int token = nextOperation();
        // Clearing the release before the task starts makes a download_install made during the
        // check fail with the "search first" message.
        release = null;
        task = worker.submit(() -> {
            try {
                // Deleting downloads also clears verifiedFile, so a file verified for an older
                // release is not reused after a new check.
                requireCurrent(token); deleteOwnedDownloads();
                event(token, "checking", "Buscando actualizaciones…", 0);
                Release candidate = Release.parse(readManifest(token));
                requireCurrent(token);
                // An incompatible or not-newer candidate is never stored in release, so
                // download_install later refuses it.
                if (candidate.minimumSdk > Build.VERSION.SDK_INT) event(token, "incompatible", "La nueva versión necesita una versión más reciente de Android", 0);
                else if (candidate.versionCode <= versionCode(installedPackage())) event(token, "up_to_date", "Ya tienes la versión más reciente", 1);
                else { release = candidate; event(token, "available", "Disponible quanoRel " + candidate.versionName, 0); }
            } catch (Exception failure) { failure(token, failure); }
        });
        return token;
    }

    @UsedByGodot
    public int download_install() {
        // If Android is already waiting for the user to confirm, this reopens that prompt under
        // the current token instead of starting a new operation.
        if (confirmationIntent != null && installSession >= 0) {
            int token = generation.get(); main.post(() -> launchConfirmation(token)); return token;
        }
        // The release is read before nextOperation so the task keeps the candidate even if a later
        // check replaces the field.
        Release selected = release; int token = nextOperation();
        task = worker.submit(() -> {
            File source = null;
            // The catch below deletes downloads only while this token is still current, because a
            // newer operation may already own that directory; the finally removes an unrenamed
            // .part file.
            try {
                requireCurrent(token);
                if (selected == null) throw new UpdateFailure("Busca primero una actualización disponible");
                // Checked again here because the installed version may have changed since the
                // check.
                if (selected.versionCode <= versionCode(installedPackage())) throw new UpdateFailure("Esta versión ya está instalada; busca actualizaciones de nuevo");
                // A previously verified file is reused while it still exists.
                File verified = verifiedFile;
                // A fresh download first clears older update files so at most one operation's
                // files sit in the cache directory.
                if (verified == null || !verified.isFile()) {
                    deleteOwnedDownloads(); File directory = downloadsDirectory();
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new UpdateFailure("No hay espacio para preparar la actualización");
                    // Requires twice the published size plus 16 MiB free; for a 40,000,000-byte
                    // APK that is 96,777,216 usable bytes.
                    if (directory.getUsableSpace() < selected.bytes * 2 + 16L * 1024L * 1024L) throw new UpdateFailure("Libera espacio en el teléfono antes de actualizar");
                    source = new File(directory, "update-" + token + ".part"); download(token, selected, source);
                    verified = source;
                }
                // Verification runs even on a reused file, so a file changed since its first check
                // is rejected.
                event(token, "verifying", "Verificando el archivo y la firma de quanoRel…", 1); verifyFile(token, selected, verified);
                requireCurrent(token);
                // Only a newly downloaded file is renamed from .part to .apk, and only after it
                // passes verification; nulling source stops the finally block from deleting it.
                if (source != null) {
                    verified = new File(downloadsDirectory(), "update-" + token + ".apk");
                    if (!source.renameTo(verified)) throw new UpdateFailure("No se pudo preparar el archivo verificado");
                    source = null;
                }
                verifiedFile = verified;
                // requestInstall must run on the main thread because it may open a settings
                // screen.
                File installable = verified; main.post(() -> requestInstall(token, selected, installable));
            } catch (Exception failure) { if (current(token)) deleteOwnedDownloads(); failure(token, failure); }
            finally { if (source != null) source.delete(); }
        });
        return token;
    }

    @UsedByGodot
    public void cancel() {
        nextOperation();
        // The cleanup is queued only while the worker still accepts tasks, which it stops doing
        // after onMainDestroy.
        if (!worker.isShutdown()) worker.execute(this::deleteOwnedDownloads);
    }

    // Starts a new operation and invalidates the running one.
    private int nextOperation() {
        // The counter is bumped first, so any step of the interrupted task that checks its token
        // sees it as stale.
        int token = generation.incrementAndGet();
        Future<?> previous = task; if (previous != null) previous.cancel(true);
        HttpsURLConnection created = connection; if (created != null) created.disconnect();
        // Pending settings, confirmation and installer session all belong to the old operation and
        // are dropped with it.
        connection = null; awaitingSettings = false; confirmationIntent = null;
        abandonSession(); return token;
    }
    private boolean current(int token) { return !disposed && token == generation.get(); }
    private void requireCurrent(int token) throws InterruptedIOException {
        // Also throws when the thread is interrupted, so Future.cancel(true) stops the read, hash
        // and copy loops at the next block.
        if (!current(token) || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancelled");
    }

    /**
     * Opens an HTTPS GET that has passed UpdateContract.trustedUrl, following redirects by hand so
     * every hop is checked again, and returns the connection only on HTTP 200.
     */
    private HttpsURLConnection connect(int token, String url, boolean service) throws Exception {
        URI target = UpdateContract.trustedUrl(url, service);
        // Counter values 0 to 3 allow at most three redirects; a fourth redirect response throws
        // inside the loop.
        for (int redirects = 0; redirects <= 3; ++redirects) {
            requireCurrent(token);
            HttpsURLConnection created = (HttpsURLConnection) target.toURL().openConnection();
            // Storing the connection first lets nextOperation disconnect it even while
            // getResponseCode is still blocked.
            connection = created; created.setInstanceFollowRedirects(false);
            created.setConnectTimeout(15000); created.setReadTimeout(20000); created.setUseCaches(false);
            // Asks for the body without compression, so the Content-Length header and the byte
            // counts match the published apk_bytes.
            created.setRequestProperty("Accept-Encoding", "identity");
            created.setRequestProperty("User-Agent", "quanoRel-Updater/1");
            created.setRequestProperty("Accept", service ? "application/json" : "application/vnd.android.package-archive");
            int status = created.getResponseCode();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = created.getHeaderField("Location"); created.disconnect();
                if (location == null || redirects == 3) throw new UpdateFailure("La dirección de actualización no es válida");
                // A relative Location is resolved against the current URL before it is checked.
                target = UpdateContract.trustedUrl(target.resolve(location).toString(), service); continue;
            }
            if (status != HttpsURLConnection.HTTP_OK) {
                created.disconnect();
                throw new UpdateFailure(status == HttpsURLConnection.HTTP_NOT_FOUND
                        ? "La actualización aún no está publicada; vuelve a intentarlo más tarde"
                        : "El servidor no pudo entregar la actualización; vuelve a intentarlo");
            }
            return created;
        }
        throw new UpdateFailure("Demasiadas redirecciones en la actualización");
    }

    private String readManifest(int token) throws Exception {
        // The 60-second deadline covers the whole read, not only the separate connect and read
        // timeouts.
        long deadline = SystemClock.elapsedRealtime() + 60000L;
        HttpsURLConnection created = connect(token, UpdateContract.MANIFEST_URL, true);
        try {
            // Content length is -1 when the server sends none, which passes this check, so the
            // loop also enforces the cap as bytes arrive.
            if (created.getContentLengthLong() > UpdateContract.MAX_MANIFEST_BYTES) throw new UpdateFailure("La información de actualización no es válida");
            try (InputStream raw = created.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] block = new byte[4096]; int count;
                while ((count = raw.read(block)) != -1) {
                    requireCurrent(token);
                    if (SystemClock.elapsedRealtime() > deadline) throw new UpdateFailure("La consulta tardó demasiado; vuelve a intentarlo");
                    if (output.size() + count > UpdateContract.MAX_MANIFEST_BYTES) throw new UpdateFailure("La información de actualización no es válida");
                    output.write(block, 0, count);
                }
                // The manifest body is decoded as UTF-8 whatever charset the server declares.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { created.disconnect(); if (connection == created) connection = null; }
    }

    /**
     * Streams the APK into destination, allowing up to ten minutes overall and rejecting it as
     * soon as it exceeds the published size or the global APK cap.
     */
    private void download(int token, Release selected, File destination) throws Exception {
        event(token, "downloading", "Descargando quanoRel " + selected.versionName + "…", 0);
        long deadline = SystemClock.elapsedRealtime() + 10L * 60000L;
        HttpsURLConnection created = connect(token, selected.url, false);
        try {
            long length = created.getContentLengthLong();
            // A missing length (-1) is allowed here; the final byte count below still has to
            // match.
            if (length >= 0 && length != selected.bytes) throw new UpdateFailure("El tamaño publicado no coincide; descarga rechazada");
            long total = 0;
            try (InputStream raw = created.getInputStream(); FileOutputStream output = new FileOutputStream(destination)) {
                byte[] block = new byte[64 * 1024]; long lastSignal = 0; int count;
                while ((count = raw.read(block)) != -1) {
                    requireCurrent(token); long now = SystemClock.elapsedRealtime();
                    if (now > deadline) throw new UpdateFailure("La descarga tardó demasiado; vuelve a intentarlo");
                    total += count;
                    if (total > selected.bytes || total > UpdateContract.MAX_APK_BYTES) throw new UpdateFailure("El archivo supera el tamaño publicado; descarga rechazada");
                    output.write(block, 0, count);
                    // Progress goes out at most about every 200 ms as a fraction; 5,000,000 of
                    // 20,000,000 bytes gives 0.25.
                    if (now - lastSignal > 200) { lastSignal = now; event(token, "downloading", "Descargando quanoRel " + selected.versionName + "…", (double) total / selected.bytes); }
                }
                // Forces the bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
            // Catches a stream that ended early when the server sent no length.
            if (total != selected.bytes) throw new UpdateFailure("La descarga quedó incompleta; vuelve a intentarlo");
        } finally { created.disconnect(); if (connection == created) connection = null; }
    }

    /**
     * Accepts the file only if its size and SHA-256 match the manifest and its package data is an
     * upgrade signed like the installed app; any mismatch throws UpdateFailure.
     */
    private void verifyFile(int token, Release selected, File file) throws Exception {
        if (file.length() != selected.bytes) throw new UpdateFailure("El archivo no tiene el tamaño esperado");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] block = new byte[64 * 1024]; int count;
            while ((count = input.read(block)) != -1) { requireCurrent(token); digest.update(block, 0, count); }
        }
        if (!UpdateContract.matchesDigest(selected.sha256, digest.digest())) throw new UpdateFailure("La verificación SHA-256 falló; el archivo fue rechazado");

        Activity activity = getActivity(); if (activity == null) throw new UpdateFailure("Vuelve al juego para instalar");
        PackageManager manager = activity.getPackageManager();
        @SuppressWarnings("deprecation") int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Reads the package name, version, minimum SDK and signers straight from the APK file.
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = installedPackage();
        // Package name, version code and version name must all equal the manifest entry, and the
        // code must exceed the installed one.
        if (archive == null || !UpdateContract.APP_ID.equals(archive.packageName)
                || versionCode(archive) != selected.versionCode || !selected.versionName.equals(archive.versionName)
                || versionCode(archive) <= versionCode(current))
            throw new UpdateFailure("El archivo no corresponde a esta actualización de quanoRel");
        // The APK's minimum SDK must match the manifest's min_sdk and be no higher than the
        // device's API level.
        if (archive.applicationInfo == null || archive.applicationInfo.minSdkVersion != selected.minimumSdk
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new UpdateFailure("El archivo no es compatible con esta versión de Android");
        // Signer lists are compared as the SHA-256 hex strings produced by signers().
        if (!UpdateContract.sameSigners(signers(current), signers(archive)))
            throw new UpdateFailure("La firma no coincide con el quanoRel instalado; actualización rechazada");
    }

    /**
     * Runs on the main thread; it may be reached after a newer operation has started, hence the
     * token check.
     */
    private void requestInstall(int token, Release selected, File file) {
        if (!current(token)) return;
        Activity activity = getActivity();
        // In the background or without an activity it stops at "ready"; download_install then
        // reuses verifiedFile.
        if (activity == null || !foreground) {
            event(token, "ready", "Archivo verificado. Vuelve al juego y pulsa Instalar", 1); return;
        }
        // From API 26 the app needs the user's permission to install packages; without it the
        // settings screen opens and finishSettings reports when the user returns.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            awaitingSettings = true;
            event(token, "permission", "Permite actualizaciones desde quanoRel en Ajustes y vuelve al juego", 1);
            try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), UNKNOWN_SOURCES_REQUEST); }
            catch (RuntimeException ignored) { awaitingSettings = false; event(token, "error", "No se pudo abrir Ajustes. Permite instalar desde quanoRel y vuelve a intentarlo", 1); }
            return;
        }
        // The session work goes back to the worker and is stored in task so a later nextOperation
        // can cancel it.
        task = worker.submit(() -> prepareSession(token, selected, file));
    }

    /**
     * Copies the verified APK into a new PackageInstaller session as base.apk and commits it; the
     * outcome arrives later through the broadcast handled by handleInstallResult.
     */
    private void prepareSession(int token, Release selected, File file) {
        int session = -1;
        try {
            requireCurrent(token); event(token, "installing", "Preparando la confirmación de Android…", 1);
            Activity activity = getActivity(); if (activity == null) throw new UpdateFailure("Vuelve al juego para instalar");
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            parameters.setAppPackageName(UpdateContract.APP_ID); parameters.setSize(selected.bytes);
            if (Build.VERSION.SDK_INT >= 31) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            // The id is recorded at once, so cancel or destroy can abandon the session even while
            // it is being written.
            session = installer.createSession(parameters); installSession = session;
            try (PackageInstaller.Session opened = installer.openSession(session)) {
                try (InputStream input = new FileInputStream(file)) {
                    try (OutputStream output = opened.openWrite("base.apk", 0, selected.bytes)) {
                        byte[] block = new byte[64 * 1024]; int count;
                        while ((count = input.read(block)) != -1) { requireCurrent(token); output.write(block, 0, count); }
                        opened.fsync(output);
                    }
                }
                requireCurrent(token);
                // Using the session id as request code keeps each session's PendingIntent
                // distinct; FLAG_MUTABLE on API 31+ lets the installer add its status extras to
                // the Intent.
                PendingIntent receiver = PendingIntent.getBroadcast(activity, session, new Intent(activity, UpdateInstallReceiver.class).setAction(INSTALL_ACTION).putExtra("quanorel_token", token).putExtra("quanorel_session", session), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                opened.commit(receiver.getIntentSender());
            }
        } catch (Exception failure) {
            // A session that failed before commit is abandoned and forgotten only if it is still
            // the recorded one.
            if (session >= 0) abandon(session); if (installSession == session) installSession = -1; failure(token, failure);
        }
    }

    /**
     * Handles an installer status broadcast, ignoring any result whose token is stale or whose
     * session is not the one this plugin recorded.
     */
    void handleInstallResult(Intent result) {
        int token = result.getIntExtra("quanorel_token", -1);
        int session = result.getIntExtra("quanorel_session", -1);
        if (!current(token) || session < 0 || session != installSession) return;
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Android needs the user to confirm; the prompt opens now if the game is in the
        // foreground, otherwise it waits for download_install.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            confirmationIntent = result.getParcelableExtra(Intent.EXTRA_INTENT);
            // With no confirmation Intent there is nothing to show, so the session is dropped.
            if (confirmationIntent == null) { abandonSession(); event(token, "error", "Android no pudo abrir la confirmación", 0); }
            else if (foreground) launchConfirmation(token);
            else event(token, "ready", "Vuelve al juego y pulsa Instalar para confirmar en Android", 1);
            return;
        }
        // Every other status is final, so the session is no longer owned.
        confirmationIntent = null; installSession = -1;
        if (status == PackageInstaller.STATUS_SUCCESS) event(token, "installed", "Actualización instalada. Abre quanoRel de nuevo", 1);
        else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) event(token, "cancelled", "Instalación cancelada en Android", 0);
        else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) event(token, "error", "Android necesita más espacio para instalar", 0);
        else event(token, "error", "Android no pudo instalar la actualización. Puedes volver a intentarlo", 0);
        // After a final outcome the downloaded APK is removed on the worker.
        if (!worker.isShutdown()) worker.execute(this::deleteOwnedDownloads);
    }

    private void launchConfirmation(int token) {
        // Starts the stored confirmation Intent; without an activity, the foreground or an Intent,
        // it reports "ready" and leaves the Intent in place.
        if (!current(token)) return; Activity activity = getActivity(); Intent confirmation = confirmationIntent;
        if (activity == null || !foreground || confirmation == null) {
            event(token, "ready", "Vuelve al juego y pulsa Instalar para continuar", 1); return;
        }
        try {
            // The Intent is cleared before launching so it is used at most once; if it cannot
            // start, the session is abandoned.
            confirmationIntent = null; event(token, "confirming", "Confirma la actualización en Android", 1);
            activity.startActivity(confirmation);
        } catch (RuntimeException ignored) { abandonSession(); event(token, "error", "No se pudo abrir el instalador de Android", 0); }
    }

    @Override
    public void onMainActivityResult(int request, int result, Intent data) {
        if (request == UNKNOWN_SOURCES_REQUEST) finishSettings();
    }
    /**
     * Called from both the activity result and the delayed resume check; the awaitingSettings flag
     * makes only the first call report.
     */
    private void finishSettings() {
        if (!awaitingSettings || disposed) return;
        awaitingSettings = false; Activity activity = getActivity();
        boolean allowed = activity != null && (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls());
        // Uses the current generation because the operation that opened settings has no token
        // here; the user must press Install again either way.
        event(generation.get(), "ready", allowed ? "Permiso activado. Pulsa Instalar para continuar" : "Instalación no permitida. Pulsa Instalar para volver a Ajustes", 1);
    }
    @Override
    public void onMainPause() { foreground = false; }
    @Override
    public void onMainResume() { foreground = true; if (awaitingSettings) main.postDelayed(this::finishSettings, 250); }
    @Override
    public void onMainDestroy() { cancel(); disposed = true; worker.shutdownNow(); deleteOwnedDownloads(); if (active.get() == this) active = new WeakReference<>(null); }
    /**
     * Clears the recorded session before abandoning it, so a later call finds nothing to abandon.
     */
    private void abandonSession() { int session = installSession; installSession = -1; confirmationIntent = null; if (session >= 0) abandon(session); }
    private void abandon(int session) { Activity activity = getActivity(); if (activity == null) return; try { activity.getPackageManager().getPackageInstaller().abandonSession(session); } catch (RuntimeException ignored) {} }
    /**
     * Abandons every session this app created for APP_ID except the one currently recorded.
     */
    private void abandonOrphanSessions() {
        Activity activity = getActivity(); if (activity == null) return;
        try { PackageInstaller installer = activity.getPackageManager().getPackageInstaller(); for (PackageInstaller.SessionInfo session : installer.getMySessions()) if (UpdateContract.APP_ID.equals(session.getAppPackageName()) && session.getSessionId() != installSession) installer.abandonSession(session.getSessionId()); }
        catch (RuntimeException ignored) {}
    }

    private File downloadsDirectory() throws UpdateFailure {
        Activity activity = getActivity(); if (activity == null) throw new UpdateFailure("Vuelve al juego para actualizar");
        return new File(activity.getCacheDir(), "quanorel-updates");
    }
    /**
     * Deletes only files named update-<digits>.part or .apk, so other cache files are untouched;
     * any error is ignored.
     */
    private void deleteOwnedDownloads() {
        verifiedFile = null;
        try { File directory = downloadsDirectory(); File[] files = directory.listFiles();
            if (files != null) for (File file : files) if (file.isFile() && file.getName().matches("update-[0-9]+\\.(?:part|apk)")) file.delete();
        } catch (Exception ignored) {}
    }
    /**
     * Fails unless the running app's package is APP_ID, and asks for signer data for the
     * comparison in verifyFile.
     */
    private PackageInfo installedPackage() throws Exception {
        Activity activity = getActivity(); if (activity == null || !UpdateContract.APP_ID.equals(activity.getPackageName())) throw new UpdateFailure("Identidad de aplicación no válida");
        @SuppressWarnings("deprecation") int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
    }
    /**
     * Uses the 64-bit version code on API 28+ and the older int field below that.
     */
    private static long versionCode(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Turns each signing certificate into lowercase SHA-256 hex; a byte of -1 becomes "ff" through
     * the 0xff mask, and missing signatures give an empty array.
     */
    private static String[] signers(PackageInfo info) throws Exception {
        @SuppressWarnings("deprecation") Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null) return new String[0];
        String[] result = new String[signatures.length];
        for (int index = 0; index < signatures.length; ++index) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray());
            StringBuilder text = new StringBuilder();
            for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            result[index] = text.toString();
        }
        return result;
    }
    private void failure(int token, Exception problem) {
        // && binds tighter than ||, so this returns for a stale token, or for an interruption of
        // the running thread, which is a cancellation, not an error.
        if (!current(token) || problem instanceof InterruptedIOException && Thread.currentThread().isInterrupted()) return;
        // UpdateFailure messages are shown as written; other exceptions map to fixed messages by
        // type, with missing or mistyped manifest fields landing in the invalid-information case.
        event(token, "error", problem instanceof UpdateFailure ? problem.getMessage() : problem instanceof SecurityException
                ? "Android no autorizó la instalación. Revisa el permiso y vuelve a intentarlo" : problem instanceof IllegalArgumentException || problem instanceof JSONException
                ? "La información de actualización no es válida; archivo rechazado" : "No se pudo completar la actualización. Revisa tu conexión y vuelve a intentarlo", 0);
    }
    /**
     * Signals only for the current token and adds the installed version, offered release and notes
     * to every payload; any failure drops the signal silently.
     */
    private void event(int token, String state, String message, double progress) {
        if (!current(token)) return;
        try { JSONObject payload = new JSONObject().put("state", state).put("message", message).put("progress", progress);
            PackageInfo installed = null; try { installed = installedPackage(); } catch (Exception ignored) {}
            Release selected = release;
            // can_install is true only when the stored release is newer than the installed build
            // and the state is not "installed".
            payload.put("current_version", installed == null ? "" : installed.versionName).put("available_version", selected == null ? "" : selected.versionName).put("release_notes", selected == null ? "" : selected.notes).put("can_install", installed != null && selected != null && selected.versionCode > versionCode(installed) && !"installed".equals(state));
            emitSignal("update_event", payload.toString(), Integer.valueOf(token));
        } catch (Exception ignored) {}
    }

    /**
     * Its message is shown to the user unchanged by failure().
     */
    private static final class UpdateFailure extends Exception { UpdateFailure(String message) { super(message); } }
    private static final class Release {
        final long versionCode, bytes; final int minimumSdk;
        final String versionName, url, sha256, notes;
        Release(long versionCode, String versionName, String url, String sha256, long bytes, int minimumSdk, String notes) {
            this.versionCode = versionCode; this.versionName = versionName; this.url = url;
            this.sha256 = sha256; this.bytes = bytes; this.minimumSdk = minimumSdk; this.notes = notes;
        }
        /**
         * Parses the manifest strictly: schema must be 1, each field must have the exact JSON
         * type, and min_sdk must lie from 24 to 100 before UpdateContract.validate checks the
         * rest.
         */
        static Release parse(String document) throws Exception {
            JSONObject root = new JSONObject(document);
            if (integer(root, "schema") != 1) throw new IllegalArgumentException("schema");
            String appId = string(root, "app_id"); long code = integer(root, "version_code");
            String name = string(root, "version_name"); String url = string(root, "apk_url");
            String sha = string(root, "sha256"); long size = integer(root, "apk_bytes");
            // The range check makes the later casts to int exact.
            long sdk = integer(root, "min_sdk"); if (sdk < 24 || sdk > 100) throw new IllegalArgumentException("min_sdk");
            String notes = string(root, "release_notes");
            UpdateContract.validate(appId, code, name, url, sha, size, (int) sdk, notes);
            return new Release(code, name, url, sha, size, (int) sdk, notes);
        }
        private static long integer(JSONObject object, String name) throws Exception {
            // Only integral JSON numbers pass, so 5.0 or "5" is rejected; a missing key makes
            // JSONObject.get throw JSONException.
            Object value = object.get(name); if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException(name);
            return ((Number) value).longValue();
        }
        private static String string(JSONObject object, String name) throws Exception {
            // A number or null is rejected, not converted to text.
            Object value = object.get(name); if (!(value instanceof String)) throw new IllegalArgumentException(name);
            return (String) value;
        }
    }
}
