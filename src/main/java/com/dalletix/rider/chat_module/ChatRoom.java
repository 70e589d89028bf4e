/*
 * Runs a live chat between the rider and the ride's driver, backed by a Firebase Realtime Database
 * room at Vars.ChatRoomName. onCreate attaches three child listeners: one appends each message to
 * chatMessage and marks the other side's unread messages as read, one mirrors the driver_action
 * flag into the typing banner, and one closes the screen when the ride status becomes "8". A
 * one-shot value read on the room ends the initial load, and only after that do incoming messages
 * play a sound and rebuild the list. Outgoing text must pass a forbidden-word filter before it is
 * pushed. Voice notes are recorded to external storage, uploaded to Firebase Storage and pushed as
 * type "2" messages, while the rider's own typing state is written back through
 * UpdateTypingStatus.
 */
package com.dalletix.rider.chat_module;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.devlomi.record_view.OnRecordClickListener;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.MenuPageActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Pojo_PushNotification;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Extends RuntimePermissionsActivity so that results of requestAppPermissions come back through
 * onPermissionsGranted with the request codes declared below.
 */
public class ChatRoom extends RuntimePermissionsActivity implements View.OnClickListener {
    /**
     * Static, so all instances share it. onPause sets it and onResume clears it. While it is true,
     * getMessageList leaves the list alone and restartActivity relaunches the screen instead.
     */
    static boolean isChatMinimized = false;
    ListView list_Messages;
    EditText edt_Message;
    TextView txt_Send, TxtTyping;
    private Message_List_Adapter message_Adapter;
    DatabaseReference databaseReference;
    /**
     * The only backing list for the adapter. onChildAdded appends to it, onChildChanged edits
     * entries in place, and nothing ever clears it; each getMessageList builds a new adapter over
     * this same list.
     */
    private ArrayList<ChatMessage> chatMessage = new ArrayList<ChatMessage>();
    /**
     * Handles kept so that onDestroy can detach each listener from the same path it was added to.
     */
    ChildEventListener FirebaseMessageListener, FirebaseTypeListener, CurrentRideStatusListener;
    private Dialog pDialog;
    String roomPath, CurrentRideStatusPath;
    DBAdapter db;
    /**
     * Makes sure the driver push notification in UpdateTypingStatus goes out at most once per
     * activity instance, on the first action other than "0".
     */
    boolean IsInitialChatTyping = true;
    Ringtone ringtone;
    Toolbar toolbar;
    RelativeLayout relativeMessageContainer;
    RecordButton recordButton;
    RecordView recordView;
    /**
     * Firebase raises value events after the child events for the same data. The children already
     * stored in the room therefore arrive while this is true, so they make no sound and do not
     * rebuild the list one by one.
     */
    boolean initialLoading = true;
    String timeDiff = "";
    boolean Typing = false;
    /**
     * Request codes handed to requestAppPermissions and checked in onPermissionsGranted.
     */
    public static final int READ_WRITE_PERMISSION = 756;
    public static final int AUDIO_PERMISSION = 876;
    /**
     * Absolute path of the current recording, set in startRecord. deleteFile deletes this file,
     * and sendAudioToFirebase uploads it and also uses the path as the Storage object path.
     */
    String audioFileName = "";
    MediaRecorder mediaRecorder;
    /**
     * Link and id of the audio message the rider tapped, kept here until the storage permission
     * result arrives.
     */
    String strAudioLink = "";
    String strAudioId = "";
    /**
     * Built from the "ForbiddenWords" preference split on ';'. Empty entries are skipped at every
     * check, so "a;;b" gives ["a", "", "b"] and only "a" and "b" are tested.
     */
    List<String> FilterChatList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        initViews();
        getIntent().getExtras();
        // Clears any pending chat request that the driver raised before the screen opened.
        ClearChatRequestStatus(Vars.ChatTypeName + "/info");
        message_Adapter = new Message_List_Adapter(this, chatMessage);
        list_Messages.setAdapter(message_Adapter);
        roomPath = Vars.ChatRoomName;
        // Ride node whose "status" child is watched below.
        CurrentRideStatusPath = Support.GetPref(getApplicationContext(), "CurrentRidePath");
        // The loader stays up until the single value read on the room hides it.
        showProgressDialog();
        databaseReference = AppController.getFirebaseRef().child(roomPath);
        // Receives every message in the room: first all the existing ones, then each new push,
        // including the rider's own sends.
        FirebaseMessageListener = databaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                System.out.println("Add " + dataSnapshot.getKey() + " to UI after " + prevChildKey);
                // The snapshot is mapped onto ChatMessage. A snapshot with no value is skipped.
                ChatMessage msg = dataSnapshot.getValue(ChatMessage.class);
                if (msg != null) {
                    try {
                        // The push key is kept as the id so that onChildChanged can find this
                        // entry later.
                        msg.setId(dataSnapshot.getKey());
                        // The rider's own id is "R" followed by the rider id, e.g. rider 42 sends
                        // as "R42". Any other sender's message still marked "0" is rewritten with
                        // read "1".
                        if (!msg.getSender().equals("R" + Vars.Static_OBJ.getRiderId()) && msg.getRead().equals("0")) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", "0");
                            map.put("sender", msg.getSender());
                            map.put("sender_name", msg.getSender_name());
                            map.put("message", msg.getMessage());
                            map.put("send_on", msg.getSend_on());
                            map.put("read", "1");
                            // updateChildren writes only the keys in the map, so fields left out
                            // of it, such as type and link, keep their stored values. The change
                            // then comes back through onChildChanged.
                            UpdateRoom(roomPath + "/" + dataSnapshot.getKey(), map);
                        }
                        chatMessage.add(msg);
                        if (!initialLoading) { // will play sounds for every new message and avoid for initial startactivity messages
                            if (!msg.getSender().equals("R" + Vars.Static_OBJ.getRiderId())) {
                                playChatSound();
                            }
                        }
                        // Both calls do nothing during the initial load. After it, the list is
                        // rebuilt when the screen is visible, or the screen is relaunched when it
                        // is minimized.
                        getMessageList();
                        restartActivity();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures are printed and reported to the server under this tag. The
                        // message may or may not already be in the list at that point.
                        Support.SendErrorLogToServer(ChatRoom.this, "android/rider/ChatRoom 1", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                // Whatever field changed, the local copy is only marked read "1". The first entry
                // whose id matches the key is updated.
                for (int i = 0; i < chatMessage.size(); i++) {
                    if (chatMessage.get(i).getId().equals(dataSnapshot.getKey())) {
                        chatMessage.get(i).setRead("1");
                        break;
                    }
                }
                getMessageList();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
        // Fires once, after the current children have been delivered. It hides the loader and ends
        // the initial-load phase.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    hideProgressDialog();
                    initialLoading = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError displayName) {
            }
        });

        // Only the "driver_action" child matters: "1" shows typing, "2" shows recording, "0" hides
        // the banner, and any other value leaves the banner unchanged.
        FirebaseTypeListener = AppController.getFirebaseRef().child(Vars.ChatTypeName + "/info").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String arg1) {
                try {
                    if (dataSnapshot.getKey().equals("driver_action")) {
                        // The comparison is against strings, so a value stored as a number matches
                        // none of these branches.
                        if (dataSnapshot.getValue().equals("1")) {
                            TxtTyping.setText(Support.GetPref(getApplicationContext(), "Pref_Ride_Driver_Name") + " is Typing...");
                            TxtTyping.setVisibility(View.VISIBLE);
                        } else if (dataSnapshot.getValue().equals("2")) {
                            TxtTyping.setText(Support.GetPref(getApplicationContext(), "Pref_Ride_Driver_Name") + " is Recording Audio...");
                            TxtTyping.setVisibility(View.VISIBLE);
                        } else if (dataSnapshot.getValue().equals("0")) {
                            TxtTyping.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ChatRoom.this, "android/rider/ChatRoom", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String arg1) {
                try {
                    if (dataSnapshot.getKey().equals("driver_action")) {
                        if (dataSnapshot.getValue().equals("1")) {
                            TxtTyping.setText(Support.GetPref(getApplicationContext(), "Pref_Ride_Driver_Name") + " is Typing...");
                            TxtTyping.setVisibility(View.VISIBLE);
                        } else if (dataSnapshot.getValue().equals("2")) {
                            TxtTyping.setText(Support.GetPref(getApplicationContext(), "Pref_Ride_Driver_Name") + " is Recording Audio...");
                            TxtTyping.setVisibility(View.VISIBLE);
                        } else if (dataSnapshot.getValue().equals("0")) {
                            TxtTyping.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ChatRoom.this, "android/rider/ChatRoom", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot arg0) {
            }

            @Override
            public void onChildMoved(DataSnapshot arg0, String arg1) {
            }

            @Override
            public void onCancelled(DatabaseError arg0) {
            }
        });

        // A "status" child equal to "8" closes the chat, both when it is first seen and when it
        // changes to that value.
        CurrentRideStatusListener = AppController.getFirebaseRef().child(CurrentRideStatusPath).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String arg1) {
                if (dataSnapshot.getKey().equals("status") && dataSnapshot.getValue().equals("8")) {
                    ChatRoom.this.finish();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String arg1) {
                if (dataSnapshot.getKey().equals("status") && dataSnapshot.getValue().equals("8")) {
                    ChatRoom.this.finish();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot arg0) {
            }

            @Override
            public void onChildMoved(DataSnapshot arg0, String arg1) {
            }

            @Override
            public void onCancelled(DatabaseError arg0) {
            }
        });

        // Swaps the send button for the record button depending on whether the box is empty.
        // Forbidden words only raise a toast here; sending is blocked in onClick.
        edt_Message.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    txt_Send.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.GONE);
                    // initViews always sets this preference to "true" before this watcher is
                    // attached.
                    if (Support.GetPref(getApplicationContext(), "IsForbiddenWordsEnabled").equals("true")) {
                        for (int i = 0; i < FilterChatList.size(); i++) {
                            if (!FilterChatList.get(i).isEmpty() && s.toString().contains(FilterChatList.get(i))) {
                                Toast.makeText(ChatRoom.this, db.GetLabel("word_is_not_allowed") + ": " + FilterChatList.get(i), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // isTypingStarted stops "1" from being written on every keystroke. It is
                    // cleared again once a "0" write completes.
                    if (!isTypingStarted) {
                        UpdateTypingStatus(Vars.ChatTypeName + "info", "1");
                        isTypingStarted = true;
                    }
                } else {
                    // Runs every time the text becomes empty, for example after a send clears the
                    // box.
                    UpdateTypingStatus(Vars.ChatTypeName + "info", "0");
                    txt_Send.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        recordView.setCancelBounds(130F);
        recordView.setSmallMicColor(Color.parseColor("#c2185b"));
        // Recordings shorter than one second go to onLessThanSecond instead of onFinish.
        recordView.setLessThanSecondAllowed(false);
        recordView.setSlideToCancelText("Slide To Cancel ");

        recordView.setCustomSounds(R.raw.record_start, R.raw.record_finished, 0);
        // Starting a gesture begins recording. Cancelling or releasing under one second stops the
        // recording and deletes the file, and finishing stops it and uploads it.
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                startRecord();
            }

            @Override
            public void onCancel() {
                stopRecord();
                deleteFile();
                Log.d("RecordView", "onCancel");

            }

            @Override
            public void onFinish(long recordTime) {
                stopRecord();
                sendAudioToFirebase();
                // The formatted duration is used only for logging.
                String time = getHumanTimeText(recordTime);
                Log.d("RecordView", "onFinish");
                Log.d("RecordTime", time);
            }

            @Override
            public void onLessThanSecond() {
                stopRecord();
                deleteFile();
                Log.d("RecordView", "onLessThanSecond");
            }
        });
    }

    /**
     * Must run before the rest of onCreate, which uses the views, db and pDialog set up here.
     */
    private void initViews() {
        recordView = (RecordView) findViewById(R.id.record_view);
        relativeMessageContainer = (RelativeLayout) findViewById(R.id.relativeMessageContainer);
        recordButton = (RecordButton) findViewById(R.id.record_button);
        recordButton.setRecordView(recordView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(Support.GetPref(getApplicationContext(), "Pref_Ride_Driver_Name"));
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }

        FilterChatList = new ArrayList<>();
        // Forces the forbidden-word filter on for this screen.
        Support.SetPref(getApplicationContext(), "IsForbiddenWordsEnabled", "true");

        // android.resource URI pointing at the raw sound that plays for incoming messages.
        String id = "android.resource://" + getPackageName() + "/" + R.raw.sms_message_alert_org;
        ringtone = RingtoneManager.getRingtone(this, Uri.parse(id));


        // Arrays.asList gives a fixed-size list, and it replaces the empty list created above.
        FilterChatList = Arrays.asList(Support.GetPref(getApplicationContext(), "ForbiddenWords").split(";"));


        // Closes the chat and opens MenuPageActivity, with LastActivity set to "Notification".
        img_Notification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatRoom.this.finish();
                Vars.Static_OBJ.setLastActivity("Notification");
                Intent i = new Intent(ChatRoom.this, MenuPageActivity.class);
                startActivity(i);
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If onBackPressed throws, the screen is finished directly instead.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    ChatRoom.this.finish();
                }
            }
        });
        // Setup failures are reported to the server rather than thrown.
        try {
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/ChatRoom/db", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        TxtTyping = (TextView) findViewById(R.id.TxtTyping);
        list_Messages = (ListView) findViewById(R.id.list_Messages);
        edt_Message = (EditText) findViewById(R.id.edt_Message); // Message Box
        // The layout's own hint is kept when no localized label exists.
        if (!db.GetLabel("Type_here").isEmpty()) {
            edt_Message.setHint(db.GetLabel("Type_here"));
        }

        txt_Send = (TextView) findViewById(R.id.txt_Send);
        // Must run before onCreate calls showProgressDialog, which uses pDialog.
        CreateLoader();
        txt_Send.setOnClickListener(this);
    }

    /**
     * Does nothing while the sound is already playing, so a burst of messages does not restart it.
     */
    public void playChatSound() {
        if (!ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        if (requestCode == AUDIO_PERMISSION) {
        } else if (requestCode == READ_WRITE_PERMISSION) {
            Intent i = new Intent(ChatRoom.this, AudioPlayer.class);
            i.putExtra("link", strAudioLink);
            i.putExtra("id", strAudioId);
            startActivity(i);
        }
    }

    /**
     * Whole minutes, then the seconds left over. For example, 125000 ms is 2 minutes and 125 − 120
     * = 5 seconds, which gives "02:05". Minutes are not capped at 59.
     */
    private String getHumanTimeText(long milliseconds) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Sets the rider action to "2" and hides the message row while recording. The file is named
     * after the current time in milliseconds. MediaRecorder needs this order: source, format,
     * encoder, output file, prepare, start. Any failure resets the action to "0".
     */
    private void startRecord() {
        try {
            UpdateTypingStatus(Vars.ChatTypeName + "info", "2");
            relativeMessageContainer.setVisibility(View.GONE);
            Support.CreateStorageDir();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            String fileName = System.currentTimeMillis() + ".3gpp";

            File file = new File(Environment.getExternalStorageDirectory() + File.separator + Vars.Storage_Directory + "/" + fileName);
            file.createNewFile();
            audioFileName = Environment.getExternalStorageDirectory() + File.separator + Vars.Storage_Directory + "/" + fileName;
            mediaRecorder.setOutputFile(file.getPath());

            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            UpdateTypingStatus(Vars.ChatTypeName + "info", "0");
        }
    }

    /**
     * Always shows the message row again and writes "0". MediaRecorder.stop throws when no audio
     * was captured, so the catch still releases the recorder, and a null recorder from a failed
     * start also lands there.
     */
    private void stopRecord() {
        try {
            relativeMessageContainer.setVisibility(View.VISIBLE);
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        UpdateTypingStatus(Vars.ChatTypeName + "info", "0");
    }

    /**
     * Removes only the most recent recording, and only when that path is a regular file.
     */
    private void deleteFile() {
        try {
            File file = new File(audioFileName);
            if (file.isFile()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The local absolute path is used as the Storage object path. The success listener is scoped
     * to this activity, so it is dropped when the activity stops, and an upload that finishes
     * after that pushes no message.
     */
    private void sendAudioToFirebase() {
        try {
            StorageReference storageRef = AppController.getFirebaseStorageRef().child(audioFileName);
            UploadTask uploadTask = storageRef.putFile(Uri.fromFile(new File(audioFileName)));
            uploadTask.addOnSuccessListener(this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setId("0");
                    chatMessage.setMessage("Audio");
                    chatMessage.setSender("R" + Vars.Static_OBJ.getRiderId());
                    chatMessage.setSend_on(Support.GetCurrentUTCTimeFormat());
                    chatMessage.setSender_name(Vars.Static_OBJ.getRiderName());
                    chatMessage.setRead("0");
                    chatMessage.setLink("" + downloadUrl);
                    chatMessage.setType("2"); // 1- message , 2- audio
                    // push() creates a new unique key. The message comes back through
                    // FirebaseMessageListener, which adds it to the list with no sound because the
                    // sender is the rider. The server is notified only after the write completes.
                    AppController.getFirebaseRef().child(roomPath).push().setValue(chatMessage).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            WebServices.UpdateChatRequest(ChatRoom.this, Vars.ChatTypeName + "info", "R" + Support.GetCurrentUTCTimeFormat());
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Recording gestures are enabled only when all three permissions are held. Otherwise a tap on
     * the record button asks for them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isChatMinimized = false;
        Vars.CurrentActivity = "Chat";
        Support.hideKeyboard(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            recordButton.setListenForRecord(true);
        } else {
            recordButton.setListenForRecord(false);
        }
        recordButton.setOnRecordClickListener(new OnRecordClickListener() {
            @Override
            public void onClick(View view) {
                ChatRoom.super.requestAppPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AUDIO_PERMISSION);
            }
        });
    }

    /**
     * Merges the map into the node and leaves keys that are not in the map untouched.
     */
    public void UpdateRoom(String room, Map<String, Object> map) {
        AppController.getFirebaseRef().child(room).updateChildren(map);
    }

    /**
     * Runs only after the initial load and while visible. Each call also starts a read and write
     * of the info node through ClearChatRequestStatus before the adapter is rebuilt.
     */
    public void getMessageList() {
        if (!initialLoading && !isChatMinimized) {
            ClearChatRequestStatus(Vars.ChatTypeName + "/info");
            message_Adapter = new Message_List_Adapter(this, chatMessage);
            list_Messages.setAdapter(message_Adapter);
        }
    }

    /**
     * When a message arrives while the screen is minimized, the screen finishes and restarts with
     * its own intent, with flags that bring an existing instance to the front.
     */
    private void restartActivity() {
        if (!initialLoading && isChatMinimized) {
            Intent intent = getIntent();

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            finish();
            startActivity(intent);
        }
    }

    /**
     * A non-cancelable, untitled dialog that shows the progress layout; it is created once and
     * reused.
     */
    public void CreateLoader() {
        pDialog = new Dialog(ChatRoom.this, R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    /**
     * Guarded, so calling it again while the dialog is shown does nothing. Errors are only
     * printed.
     */
    private void showProgressDialog() {
        try {
            if (!pDialog.isShowing()) {
                pDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded, so calling it when the dialog is already hidden does nothing.
     */
    private void hideProgressDialog() {
        try {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the info node once and turns it into Pojo_Typing through Gson and JSON. The loop
     * parses the same JSON once per key, so the result is the same as a single parse. An empty or
     * missing node makes names() or the JSONObject constructor fail, and that error is reported.
     */
    private void ClearChatRequestStatus(final String RoomName) {
        AppController.getFirebaseRef().child(RoomName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    JSONObject json = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                    Pojo_Typing Pretty_Details = null;
                    Gson gson = new Gson();

                    for (int i = 0; i < json.names().length(); i++) {
                        Type type = new TypeToken<Pojo_Typing>() {
                        }.getType();
                        Pretty_Details = gson.fromJson(json.toString(), type);
                    }
                    if (Pretty_Details != null) {
                        if (Pretty_Details.getChat_request() != null && !Pretty_Details.getChat_request().equals("null") && Pretty_Details.getChat_request().startsWith("D")) {
                            Pretty_Details.setChat_request("null"); // Reset a pending driver chat request
                        }
                        // Writes the whole object back with setValue even when nothing was reset,
                        // so the node is replaced with what Pojo_Typing carries.
                        AppController.getFirebaseRef().child(RoomName).setValue(Pretty_Details);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ChatRoom.this, "android/rider/ChatRoom", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
    }

    /**
     * Input that is empty or only whitespace is ignored. Each forbidden word found is toasted, and
     * any match blocks sending. The match is case-sensitive, and the text is stored untrimmed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_Send) {
            String strMessage = edt_Message.getText().toString();
            if (!strMessage.trim().equals("")) // if empty return
            {
                boolean IsExistWord = false;
                if (Support.GetPref(getApplicationContext(), "IsForbiddenWordsEnabled").equals("true")) {
                    for (int i = 0; i < FilterChatList.size(); i++) {
                        if (!FilterChatList.get(i).isEmpty() && strMessage.contains(FilterChatList.get(i))) {
                            Toast.makeText(this, db.GetLabel("word_is_not_allowed") + ": " + FilterChatList.get(i), Toast.LENGTH_SHORT).show();
                            IsExistWord = true;
                        }
                    }
                }
                if (IsExistWord == false) {
                    edt_Message.setText("");
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setId("0");
                    chatMessage.setMessage(strMessage);
                    chatMessage.setSender("R" + Vars.Static_OBJ.getRiderId());
                    chatMessage.setSend_on(Support.GetCurrentUTCTimeFormat());
                    chatMessage.setSender_name(Vars.Static_OBJ.getRiderName());
                    chatMessage.setRead("0");
                    chatMessage.setType("1"); // 1- message , 2- audio
                    AppController.getFirebaseRef().child(roomPath).push().setValue(chatMessage);
                    // The server is told that the rider ("R" plus the current UTC time) made the
                    // last chat request.
                    WebServices.UpdateChatRequest(this, Vars.ChatTypeName + "info", "R" + Support.GetCurrentUTCTimeFormat());
                    // The "0" typing write runs 100 ms later, after the send has been issued.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UpdateTypingStatus(Vars.ChatTypeName + "info", "0");
                        }
                    }, 100L);

                }

            }
        }
    }

    /**
     * True from the first "1" write until a "0" write completes.
     */
    boolean isTypingStarted = false;

    /**
     * The first action other than "0" also sends the driver a push with typeNotify "14". The
     * method then reads the info node, sets rider_action and writes the whole node back, and a
     * completed "0" write re-arms the "1" write in the text watcher.
     */
    void UpdateTypingStatus(final String RoomName, final String action) {
        if (action.equals("0")) {
        } else if (IsInitialChatTyping == true) {
            IsInitialChatTyping = false;
            Pojo_PushNotification pushNotification = new Pojo_PushNotification();
            pushNotification.driverId = Vars.Static_OBJ.getDriverId();
            pushNotification.rideId = Vars.Static_OBJ.getRideId();
            pushNotification.riderId = Vars.Static_OBJ.getRiderId();
            pushNotification.scheduleId = 0L;
            pushNotification.typeNotify = "14";
            WebServices.SendPushNotificationToDriver(this, pushNotification, new AppController.JSONObjectCallback() {
                @Override
                public void onError(VolleyError result) {
                    result.printStackTrace();
                }

                @Override
                public void onSuccess(JSONObject result) {
                }
            });
        }
        AppController.getFirebaseRef().child(RoomName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    JSONObject json = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                    Pojo_Typing Pretty_Details = null;
                    Gson gson = new Gson();

                    for (int i = 0; i < json.names().length(); i++) {
                        Type type = new TypeToken<Pojo_Typing>() {
                        }.getType();
                        Pretty_Details = gson.fromJson(json.toString(), type);
                    }
                    if (Pretty_Details != null) {
                        Pretty_Details.setRider_action(action); // Update rider typing / recording status
                    }
                    AppController.getFirebaseRef().child(RoomName).setValue(Pretty_Details).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (action.equals("0")) {
                                isTypingStarted = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    Support.SendErrorLogToServer(getApplicationContext(), "android/rider/Webservices/UpdateTypingStatus", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
    }

    /**
     * Detaches the three listeners from the same paths they were added to in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.getFirebaseRef().child(roomPath).removeEventListener(FirebaseMessageListener);
        AppController.getFirebaseRef().child(Vars.ChatTypeName + "/info").removeEventListener(FirebaseTypeListener);
        AppController.getFirebaseRef().child(CurrentRideStatusPath).removeEventListener(CurrentRideStatusListener);
    }

    /**
     * Stores the tapped message's link and id, then asks for storage permissions. Playback starts
     * from onPermissionsGranted.
     */
    public void onAudioClick(String strAudioLink, String strAudioId) {
        this.strAudioLink = strAudioLink;
        this.strAudioId = strAudioId;
        super.requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_WRITE_PERMISSION);
    }

    /**
     * From now on, incoming messages make restartActivity relaunch the screen instead of
     * rebuilding the list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isChatMinimized = true;
    }
}
