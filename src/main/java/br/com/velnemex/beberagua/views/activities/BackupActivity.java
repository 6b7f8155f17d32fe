/*
 * Lets the user sign in to a Google Drive app folder, then upload the local SugarDB database as a
 * backup or replace it from that folder. The login click connects mGoogleApiClient. A failure that
 * has a resolution launches the resolution screen, and onActivityResult reconnects on RESULT_OK.
 * onConnected reveals the backup and restore actions. A backup runs through driveContentsCallback,
 * a second newDriveContents, createFile and fileCallback, which saves the file's created date
 * under the "backup" preference. A restore lists the app folder, opens the first entry read-only
 * and passes its stream to SugarDB.setDBFile.
 */
package br.com.velnemex.beberagua.views.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class BackupActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the storage permission asked for in onCreate, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Matched in onActivityResult. getErrorDialog in onConnectionFailed also passes 0, so a result
     * from that dialog arrives in the same case.
     */
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 0;


    @BindView(R.id.bt_login)
    Button mLoginLayout;

    @BindView(R.id.rl_actions)
    LinearLayout mActions;

    @BindView(R.id.progress_login)
    ProgressBar mProgress;

    @BindView(R.id.message)
    TextView mMessage;

    @BindView(R.id.bt_done)
    Button mClose;

    /**
     * Built in onCreate with the Drive API and the app-folder scope. Every Drive call below needs
     * it connected, and only doLogin or a successful resolution connects it.
     */
    private GoogleApiClient mGoogleApiClient;
    SugarDB database;
    /**
     * Private preferences file "preferences_app_drink_water"; fileCallback writes the last backup
     * date into it through editor.
     */
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor editor;

    private void showMessage(String message) {
        mMessage.setText(message);
    }

    @OnClick(R.id.bt_done)
    void close() {
        this.finish();
    }

    @OnClick(R.id.rl_backup)
    void doBackup() {
        // Hiding the actions stops a second backup or restore from starting while this one runs.
        // No later path shows them again; on success only the close button appears.
        mProgress.setVisibility(View.VISIBLE);
        mActions.setVisibility(View.GONE);

        showMessage("Fazendo backup...");
        // This first request only starts the chain; its result goes to driveContentsCallback.
        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(driveContentsCallback);
    }

    @OnClick(R.id.bt_login)
    void doLogin() {
        mLoginLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        showMessage("Fazendo login...");
        // The outcome arrives in onConnected on success or in onConnectionFailed otherwise.
        mGoogleApiClient.connect();
    }

    @OnClick(R.id.rl_restore)
    void doRestore() {
        showMessage("Restaurando backup...");
        mProgress.setVisibility(View.VISIBLE);
        mActions.setVisibility(View.GONE);

        Drive.DriveApi.getAppFolder(mGoogleApiClient).listChildren(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {

                    @Override
                    public void onResult(@NonNull DriveApi.MetadataBufferResult metadataBufferResult) {
                        // The spinner is hidden as soon as the listing returns, even though the
                        // download below is still pending.
                        mProgress.setVisibility(View.GONE);
                        if (!metadataBufferResult.getStatus().isSuccess()) {
                            showMessage("Não foi possivel restaurar o backup.");
                            return;
                        }
                        final MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
                        int count = metadataBuffer.getCount();
                        // With an empty folder nothing more happens: the status text stays at the
                        // restoring message and no close button appears.
                        if (count > 0) {
                            // These entries are only logged by size under the tag "tamanho"; the
                            // sizes play no part in which file is restored.
                            for (int i = 0; i < count; i++) {
                                Log.d("tamanho", String.valueOf(metadataBuffer.get(i).getFileSize()));
                            }
                            // The first entry is restored whatever its title. With several files
                            // in the folder, the order listChildren returns decides which one is
                            // used. The metadata is kept final so the inner callback can read its
                            // name and date.
                            final Metadata metadata = metadataBuffer.get(0);
                            DriveId driveId = metadata.getDriveId();
                            // The file is opened read-only, and its progress listener ignores all
                            // updates.
                            Drive.DriveApi.getFile(mGoogleApiClient, driveId)
                                    .open(mGoogleApiClient, DriveFile.MODE_READ_ONLY,
                                            new DriveFile.DownloadProgressListener() {
                                                public void onProgress(long bytesDownloaded, long bytesExpected) {
                                                }
                                            }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {

                                public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                                    if (!driveContentsResult.getStatus().isSuccess()) {
                                        showMessage("Não foi possivel restaurar o backup.");
                                        return;
                                    }
                                    InputStream is = driveContentsResult.getDriveContents().getInputStream();
                                    new SugarDB(BackupActivity.this).setDBFile(is);
                                    SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    // The message reads, for example, "Backup restaurado com
                                    // sucesso! water_amount.db criado em 05/03/2024 14:30".
                                    showMessage("Backup restaurado com sucesso! " + metadata.getOriginalFilename() + " criado em " + formatDate.format(metadata.getCreatedDate()));
                                    mClose.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the resolution request code is handled; any other request code is ignored.
        switch (requestCode) {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                } else {
                    mProgress.setVisibility(View.GONE);
                    mLoginLayout.setVisibility(View.VISIBLE);
                    showMessage("");
                }
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Reached only after connect() succeeds. This is the only place the backup and restore
        // actions become visible.
        showMessage("Selecione uma das opções");
        mProgress.setVisibility(View.GONE);
        mActions.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // The resolution can't start: the login button comes back, as on cancel.
                mProgress.setVisibility(View.GONE);
                mLoginLayout.setVisibility(View.VISIBLE);
                showMessage("");
            }
        } else {
            // When there is no resolution, only the error dialog is shown. The spinner stays
            // visible and the login button stays hidden.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The permission is requested without waiting for the answer, so the rest of onCreate runs
        // whether or not it is granted.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }
        preferences = this.getSharedPreferences("preferences_app_drink_water", MODE_PRIVATE);
        editor = preferences.edit();
        database = new SugarDB(BackupActivity.this);
    }

    @Override
    protected void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // A grant does nothing. A denial, or an empty result from a cancelled request,
                // shows the toast.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "The app was not allowed to write to your storage. Hence, " +
                            "it cannot function properly. Please consider granting it this " +
                            "permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs after the first newDriveContents call; it discards that set and requests a second set
     * of contents, which is the one written and uploaded.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // The spinner is hidden here although the upload continues through two more callbacks.
            mProgress.setVisibility(View.GONE);
            if (!result.getStatus().isSuccess()) {
                showMessage("Error while trying to create new file contents");
                return;
            }
            result.getDriveContents().discard(mGoogleApiClient);
            // backup() must return a ByteArrayOutputStream, because the inner callback casts it to
            // one; any other stream type would throw ClassCastException there.
            final OutputStream outputStream = new SugarDB(BackupActivity.this).backup();
            // The folder handle is taken now and captured final so the inner callback can create
            // the file in it.
            final DriveFolder appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
            Drive.DriveApi.newDriveContents(mGoogleApiClient)
                    .setResultCallback(
                            new ResultCallback<DriveApi.DriveContentsResult>() {

                                @Override
                                public void onResult(@NonNull DriveApi.DriveContentsResult result) {

                                    if (result.getStatus().isSuccess()) {
                                        DriveContents content = result.getDriveContents();
                                        ByteArrayOutputStream driveOutputStream = new ByteArrayOutputStream();

                                        try {

                                            // Copies the database bytes into driveOutputStream.
                                            ((ByteArrayOutputStream) outputStream).writeTo(driveOutputStream);

                                            // Holds the same bytes that backup() produced; for
                                            // example, a 20480-byte database yields a 20480-byte
                                            // array.
                                            byte[] bytes = driveOutputStream.toByteArray();

                                            content.getOutputStream().write(bytes);
                                            // The title is set, but restore does not search by it;
                                            // it takes the first child of the folder.
                                            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                                    .setTitle("water_amount.db")
                                                    .setMimeType("text/plain")
                                                    .build();
                                            // createFile commits the written contents into the app
                                            // folder, and its result goes to fileCallback.
                                            appFolder.createFile(mGoogleApiClient, metadataChangeSet, content)
                                                    .setResultCallback(fileCallback);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            showMessage("Error while trying to write the file contents");
                                        }
                                    } else {
                                        showMessage("Error while trying to create new file contents");
                                    }
                                }
                            });
        }
    };

    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            mProgress.setVisibility(View.GONE);
            if (!result.getStatus().isSuccess()) {
                showMessage("Error while trying to create the file");
            } else {
                // The metadata is fetched again to get the created date Drive assigned to the new
                // file.
                result.getDriveFile().getMetadata(mGoogleApiClient).setResultCallback(
                        new ResultCallback<DriveResource.MetadataResult>() {

                            @Override
                            public void onResult(@NonNull DriveResource.MetadataResult metadataResult) {
                                if (!metadataResult.getStatus().isSuccess()) {
                                    showMessage("Error while trying to read the file metadata");
                                    return;
                                }
                                Date createdDate = metadataResult.getMetadata().getCreatedDate();
                                // Formats like 05/03/2024 14:30, as the restore message does.
                                SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                String strDate = formatDate.format(createdDate);
                                // The key "backup" is overwritten on each successful backup, so it
                                // always holds the latest date; commit() writes it synchronously.
                                editor.putString("backup", strDate);
                                editor.commit();
                                showMessage("Backup criado com sucesso");
                                mClose.setVisibility(View.VISIBLE);

                            }
                        });

            }
        }
    };
}
