/*
 * Shows a dialog that backs up the app's SugarDB database file to the Google Drive app folder and
 * restores it from there. A tap on login connects the GoogleApiClient built in onCreateView, and
 * onConnected then reveals the backup and restore actions. A failed connection either starts a
 * resolution, after which onActivityResult retries connect, or shows the Play Services error
 * dialog. Backup chains asynchronous callbacks: driveContentsCallback writes the database bytes
 * into new contents and creates "water_amount.db", then fileCallback reads the new file's creation
 * date for the OnBackupListener. Restore lists the app folder, opens the first listed file
 * read-only and hands its stream to SugarDB.
 */
package br.com.velnemex.beberagua.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.velnemex.beberagua.R;
import br.com.velnemex.beberagua.db.SugarDB;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackpusDialog extends DialogFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Passed to startResolutionForResult; onActivityResult retries connect when it sees this code
     * together with RESULT_OK.
     */
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 0;
    /**
     * Request code for the storage permission asked in onCreateView, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Read only by fileCallback; when it is null the upload still happens, but the metadata lookup
     * and the success message are skipped.
     */
    private OnBackupListener listener;

    @BindView(R.id.ll_login)
    LinearLayout mLoginLayout;
    @BindView(R.id.rl_actions)
    LinearLayout mActions;
    @BindView(R.id.progress_login)
    ProgressBar mProgress;
    @BindView(R.id.layout_finish)
    LinearLayout mLayoutFinish;
    @BindView(R.id.result_message)
    TextView mMessage;

    /**
     * Receives the creation date that Drive reports for a backup file that was just created.
     */
    public interface OnBackupListener {
        void seetBackupDone(Date date);
    }

    /**
     * Created in onCreateView and disconnected in onDestroyView; it is connected only by doLogin
     * or after a resolution, and every Drive call below goes through it.
     */
    private GoogleApiClient mGoogleApiClient;

    public static BackpusDialog newInstance() {
        // The arguments bundle stays empty, and nothing in this class reads it.
        Bundle args = new Bundle();

        BackpusDialog fragment = new BackpusDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private void showMessage(String message) {
        mMessage.setText(message);
    }

    @OnClick(R.id.close)
    void close() {
        dismiss();
    }

    /**
     * Reachable only once onConnected has shown mActions; driveContentsCallback carries the upload
     * on from here.
     */
    @OnClick(R.id.rl_backup)
    void doBackup() {
        mProgress.setVisibility(View.VISIBLE);
        mActions.setVisibility(View.GONE);
        showMessage("Fazendo backup...");

        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(driveContentsCallback);
    }

    @OnClick(R.id.ll_login)
    void doLogin() {
        // Hiding the login row leaves only the progress bar; onConnected or onConnectionFailed
        // decides what shows next.
        mLoginLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        showMessage("Fazendo login...");

        mGoogleApiClient.connect();
    }

    @OnClick(R.id.rl_restore)
    void doRestore() {
        showMessage("Restaurando backup...");
        mProgress.setVisibility(View.VISIBLE);
        mActions.setVisibility(View.GONE);

        // Lists what this client can see in the app folder; backup writes its file into the same
        // folder.
        Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                        // The finish layout is shown before the status is checked, so both a
                        // failed and a successful listing end in the finish state.
                        mProgress.setVisibility(View.GONE);
                        mLayoutFinish.setVisibility(View.VISIBLE);

                        if (!result.getStatus().isSuccess()) {
                            showMessage("Não foi possivel restaurar o backup.");
                        } else {
                            MetadataBuffer mdb = result.getMetadataBuffer();
                            final int count = mdb.getCount();

                            // When the folder is empty, nothing further happens and the message
                            // stays "Restaurando backup...".
                            if (count > 0) {
                                // The first entry in listing order is taken. It is final so that
                                // the inner callback can show its filename and creation date.
                                final Metadata metadata = mdb.get(0);
                                DriveId driveId = metadata.getDriveId();

                                DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient,
                                        driveId);

                                // Download progress is ignored; only the final contents result
                                // matters.
                                file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesDownloaded, long bytesExpected) {

                                    }
                                }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                                    @Override
                                    public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                                        if (!driveContentsResult.getStatus().isSuccess()) {
                                            showMessage("Não foi possivel restaurar o backup.");
                                            return;
                                        }
                                        DriveContents dContents = driveContentsResult.getDriveContents();
                                        InputStream is = dContents.getInputStream();
                                        // Hands the downloaded stream to SugarDB.setDBFile, then
                                        // reports the file's original name and creation date in
                                        // day/month/year hour:minute form.
                                        SugarDB sugardb = new SugarDB(getActivity());
                                        sugardb.setDBFile(is);

                                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                        showMessage("Backup restaurado com sucesso! " + metadata.getOriginalFilename() + " criado em " + sdf.format(metadata.getCreatedDate()));
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the resolution code is handled. Any result other than RESULT_OK leaves the progress
        // bar showing and the login row hidden.
        switch (requestCode) {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    /**
     * Last stage of a backup, run when appFolder.createFile completes.
     */
    final private ResultCallback<DriveFolder.DriveFileResult> fileCallback = new
            ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    mProgress.setVisibility(View.GONE);
                    mLayoutFinish.setVisibility(View.VISIBLE);

                    if (!result.getStatus().isSuccess()) {
                        showMessage("Error while trying to create the file");
                    } else if (listener != null) {
                        result.getDriveFile().getMetadata(mGoogleApiClient)
                                .setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                                    @Override
                                    public void onResult(@NonNull DriveResource.MetadataResult metadataResult) {
                                        if (!metadataResult.getStatus().isSuccess()) {
                                            showMessage("Error while trying to read the file metadata");
                                            return;
                                        }
                                        Metadata m = metadataResult.getMetadata();

                                        Date backupDate = m.getCreatedDate();
                                        showMessage("Backup criado com sucesso");
                                        listener.seetBackupDone(backupDate);
                                    }
                                });
                    }
                }
            };

    /**
     * Runs once connect succeeds, whether directly or after a resolution, and swaps the progress
     * bar for the backup and restore actions.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        showMessage("Selecione uma das opções");
        mProgress.setVisibility(View.GONE);
        mActions.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A resolvable failure launches the resolution on the host activity. The
        // SendIntentException path returns the dialog to its login state.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // The resolution can't start: the login layout comes back.
                mProgress.setVisibility(View.GONE);
                mLoginLayout.setVisibility(View.VISIBLE);
                showMessage("");
            }
        } else {
            // Unresolvable failures get the Play Services error dialog, using request code 0.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
        }
    }

    /**
     * First stage of a backup, triggered by doBackup.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    // Progress is hidden here, so the second newDriveContents call and createFile
                    // run while the finish layout is already visible.
                    mProgress.setVisibility(View.GONE);
                    mLayoutFinish.setVisibility(View.VISIBLE);
                    if (!result.getStatus().isSuccess()) {
                        showMessage("Error while trying to create new file contents");
                    } else {
                        // These first contents are discarded unused. The second newDriveContents
                        // call below supplies the contents that are actually written.
                        result.getDriveContents().discard(mGoogleApiClient);
                        SugarDB sugarDb = new SugarDB(getActivity());
                        // The stream is used as a ByteArrayOutputStream below, and writeTo copies
                        // its buffered bytes into os.
                        final OutputStream dbFile = sugarDb.getDBFile();
                        final DriveFolder appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);

                        Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                            @Override
                            public void onResult(@NonNull DriveApi.DriveContentsResult result) {
                                // If the operation was not successful, we cannot do anything
                                // and must fail.
                                if (result.getStatus().isSuccess()) {
                                    DriveContents driveDoc = result.getDriveContents();

                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    try {
                                        // Copies the database bytes into os, whose bytes are
                                        // written to Drive.
                                        ((ByteArrayOutputStream) dbFile).writeTo(os);
                                        driveDoc.getOutputStream().write(os.toByteArray());

                                        // Restore ignores this title and mime type and simply
                                        // takes the first child of the app folder.
                                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                .setTitle("water_amount.db")
                                                .setMimeType("text/plain")
                                                .build();
                                        // fileCallback continues once Drive reports the created
                                        // file.
                                        appFolder.createFile(mGoogleApiClient, changeSet,
                                                driveDoc).setResultCallback(fileCallback);
                                    } catch (IOException e) {
                                        // An IOException from writeTo or write means no file is
                                        // created, and the error message replaces "Fazendo
                                        // backup...".
                                        e.printStackTrace();
                                        showMessage("Error while trying to write the file contents");
                                    }
                                } else {
                                    showMessage("Error while trying to create new file contents");
                                }
                            }
                        });
                    }
                }
            };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the ButterKnife binding then fills the annotated fields and
        // click handlers from this view.
        View v = inflater.inflate(R.layout.dialog_backups, null);
        ButterKnife.bind(this, v);
        getDialog().setTitle("Backup/Restore");

        // The app-folder scope is what lets getAppFolder in backup and restore work on that
        // folder.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // Storage permission is asked each time the dialog opens without it;
        // onRequestPermissionsResult handles the REQUEST_WRITE_STORAGE answer.
        boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Disconnects the client created in onCreateView, so the next onCreateView builds a new
        // one.
        mGoogleApiClient.disconnect();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty grantResults, as when the request is cancelled, counts as a denial and
                // shows the toast.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    Toast.makeText(getActivity(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Can be set at any time before a backup finishes, because fileCallback reads the field only
     * when it runs.
     */
    public void setBackupListener(OnBackupListener listener) {
        this.listener = listener;
    }
}
