/*
 * Plays one chat voice message in its own activity. The intent's link and id extras name a
 * Firebase Storage object and a local file id.mp4 in the app's external storage directory. If that
 * file is missing, it is created and the object is downloaded into it behind a non-cancelable
 * progress dialog; otherwise the cached copy plays at once. Playback goes through AudioWife, wired
 * to the play, pause, seek bar and time views, and the activity finishes when the clip ends, on
 * any download error, or when the close icon is tapped. onPause and onResume set ChatRoom's shared
 * minimized flag while this screen is in front.
 */
package com.dalletix.rider.chat_module;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dalletix.rider.R;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.File;

import nl.changer.audiowife.AudioWife;

public class AudioPlayer extends AppCompatActivity
{
    //Views
    LinearLayout linearContainer;
    TextView txt_run_time, txt_total_time;
    SeekBar seekbar;
    ImageView imgClose, imgPause, imgPlay;
    String playerLink = "", audioId = "";
    Dialog pDialog;
    File AudioFile = null;
    AudioWife audioWife;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        linearContainer = (LinearLayout) findViewById(R.id.linearContainer);
        txt_run_time = (TextView) findViewById(R.id.txt_run_time);
        txt_total_time = (TextView) findViewById(R.id.txt_total_time);

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        imgClose = (ImageView) findViewById(R.id.imgClose);
        imgPause = (ImageView) findViewById(R.id.imgPause);
        imgPlay = (ImageView) findViewById(R.id.imgPlay);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The id is read only when a link is present; without a link both fields keep their
            // initial values.
            if (extras.containsKey("link"))
            {
                playerLink = extras.getString("link");
                audioId = extras.getString("id");
            }
        }

        // The loader dialog must exist before downloadAudio runs, since showing and hiding it
        // dereference pDialog.
        CreateLoader();
        downloadAudio();

        imgClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
    }

    private void downloadAudio()
    {
        // Tracks whether this call created the file, so the catch block deletes only a file it
        // made and never an existing cached copy.
        boolean created = false;
        try
        {
            Support.CreateStorageDir();
            File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + Vars.Storage_Directory);
            AudioFile = new File(storageDir, audioId + ".mp4");
            // Comparing canonical paths with a trailing separator rejects any id whose path
            // resolves outside the storage directory, for example one containing "../", and also a
            // sibling directory whose name merely starts with the same text.
            String storagePath = storageDir.getCanonicalPath() + File.separator;
            if (!AudioFile.getCanonicalPath().startsWith(storagePath))
            {
                throw new IllegalArgumentException("Invalid audio id");
            }
            if (!AudioFile.exists())
            {
                showProgressDialog();
                // The empty file is created first and then filled in place by the download.
                created = AudioFile.createNewFile();

                FirebaseStorage storage = FirebaseStorage.getInstance();
                // A link that cannot be parsed as a storage URL throws here and is handled by the
                // catch below.
                StorageReference storageRef = storage.getReferenceFromUrl(playerLink);
                storageRef.getFile(AudioFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
                {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
                    {
                        hideProgressDialog();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                playAudio();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception exception)
                    {
                        hideProgressDialog();
                        // A failed download removes the partly written file so the next attempt
                        // downloads again instead of finding it already present.
                        AudioFile.delete();
                        finish();
                        Toast.makeText(AudioPlayer.this, "Please Try Again!", Toast.LENGTH_SHORT).show();
                    }
                });
            } else
            {
                playAudio();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // The dialog may not be showing yet; hideProgressDialog checks that before dismissing.
            if (created)
            {
                AudioFile.delete();
            }
            hideProgressDialog();
            finish();
            Toast.makeText(this, "Please Try Again!", Toast.LENGTH_SHORT).show();
        }
    }

    private void playAudio()
    {
        audioWife = AudioWife.getInstance();
        // The player is bound to the local file URI and to the on-screen controls before play
        // starts.
        audioWife.init(getApplicationContext(), Uri.fromFile(AudioFile))
                .setPlayView(imgPlay)
                .setPauseView(imgPause)
                .setSeekBar(seekbar)
                .setRuntimeView(txt_run_time)
                .setTotalTimeView(txt_total_time);

        audioWife.play();
        audioWife.addOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Close the player once playback ends
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // audioWife is only set once playAudio ran, so a screen closed during download or after a
        // failure has nothing to release.
        if (audioWife != null)
        {
            audioWife.release();
        }
    }

    public void CreateLoader()
    {
        pDialog = new Dialog(AudioPlayer.this, R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    private void showProgressDialog()
    {
        // Show and dismiss errors are printed and ignored so a dialog problem does not interrupt
        // the download flow.
        try
        {
            if (!pDialog.isShowing())
            {
                pDialog.show();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void hideProgressDialog()
    {
        try
        {
            if (pDialog.isShowing())
            {
                pDialog.dismiss();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Marks the chat as minimized while this screen is paused; onResume clears the flag again.
        ChatRoom.isChatMinimized = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ChatRoom.isChatMinimized = false;
        // Records this screen as the current activity in the shared Vars state.
        Vars.CurrentActivity = "AudioPlayer";
    }
}
