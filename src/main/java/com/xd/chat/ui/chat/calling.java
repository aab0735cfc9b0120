package com.xd.chat.ui.chat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.socket.IOSocket;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Screen for one call between username_creator and username_target. Call state (create, accept,
 * end) travels as "call_" socket events and WebRTC offer, answer and candidates as "data_call_"
 * events. Incoming events reach on_call_change through getInstance().
 */
public class calling extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance() returns null whenever no call
     * screen is alive.
     */
    private static calling instance = null;
    public static calling getInstance() {
        return instance;
    }
    private static final String TAG = "===============>";
    public static final int VIDEO_RESOLUTION_WIDTH = 1280;
    public static final int VIDEO_RESOLUTION_HEIGHT = 720;
    public static final int FPS = 30;

    private boolean isInitiator;
    private boolean isChannelReady;
    private boolean isStarted;

    private SurfaceViewRenderer surfaceView,surfaceViewTarget;
    private PeerConnection peerConnection;
    private EglBase rootEglBase;
    private PeerConnectionFactory factory;
    VideoTrack localVideoTrack,remoteVideoTrack;
    AudioTrack remoteAudioTrack,localAudioTrack;
    VideoCapturer videoCapturer;
    MediaConstraints sdpConstraints,audioConstraints,videoConstraints;
    VideoSource videoSource;
    AudioSource audioSource;

    SurfaceTextureHelper surfaceTextureHelper;
    MediaStream mediaStream;

    CircleImageView profile_target;
    TextView TXT_name_target;
    LottieAnimationView btn_call_green,btn_call_red;
    XD xd;
    ConstraintLayout constraint_call;
    private ImageButton ic_video_toggle, ic_audio_speaker, ic_voice_toggle, ic_audio_toggle;
    private String Call_Type;
    String data_intent;
    String username_target,username_creator;
    private AudioManager m_amAudioManager;
    /**
     * Binds the views and toggles, reads the "data" extra, checks the camera and then the
     * microphone permission, and only then fills in the caller details and buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_calling);
        xd=new XD(this);
        xd.Setup_Language_Data(new JSONObject());

        constraint_call=findViewById(R.id.constraint_call);
        ic_video_toggle = findViewById(R.id.ic_video_toggle);
        ic_audio_speaker = findViewById(R.id.ic_audio_speaker);
        ic_voice_toggle = findViewById(R.id.ic_voice_toggle);
        ic_audio_toggle = findViewById(R.id.ic_audio_toggle);
        surfaceView = findViewById(R.id.surface_view);
        surfaceViewTarget= findViewById(R.id.surface_view_target);

        // The track fields are set only by start() and onAddStream, which run once a call is
        // accepted or started; until then the toggles do nothing.
        ic_video_toggle.setOnClickListener(v -> {
            if (localVideoTrack == null) return;
            if (localVideoTrack.enabled()) {
                ic_video_toggle.setImageResource(R.drawable.ic_round_videocam_off_24);
                localVideoTrack.setEnabled(false);
            } else {
                ic_video_toggle.setImageResource(R.drawable.ic_round_videocam_24);
                localVideoTrack.setEnabled(true);
            }
        });
        // The in-call audio mode is set as soon as the screen opens, before any permission check.
        m_amAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        m_amAudioManager.setMode(AudioManager.MODE_IN_CALL);

        ic_audio_speaker.setOnClickListener(v -> {
            if (m_amAudioManager.isSpeakerphoneOn()) {
                ic_audio_speaker.setImageResource(R.drawable.ic_round_volume_off_24);
                m_amAudioManager.setSpeakerphoneOn(false);
            } else {
                ic_audio_speaker.setImageResource(R.drawable.ic_round_volume_up_24);
                m_amAudioManager.setSpeakerphoneOn(true);
            }
        });
        ic_voice_toggle.setOnClickListener(v -> {
            if (localAudioTrack == null) return;
            if (localAudioTrack.enabled()) {
                ic_voice_toggle.setImageResource(R.drawable.ic_round_mic_off_24);
                localAudioTrack.setEnabled(false);
            } else {
                ic_voice_toggle.setImageResource(R.drawable.ic_round_mic_24);
                localAudioTrack.setEnabled(true);
            }
        });
        ic_audio_toggle.setOnClickListener(v -> {
            if (remoteAudioTrack == null) return;
            if (remoteAudioTrack.enabled()) {
                ic_audio_toggle.setImageResource(R.drawable.ic_round_volume_mute_24);
                remoteAudioTrack.setEnabled(false);
            } else {
                ic_audio_toggle.setImageResource(R.drawable.ic_round_volume_down_24);
                remoteAudioTrack.setEnabled(true);
            }
        });
        try {
            // The "data" extra holds the call JSON. If it is absent, data_intent stays null,
            // parsing below throws, and the outer catch only logs the error.
            data_intent= getIntent().getExtras().getString("data");
        }catch (Exception ignored){}
        // The camera permission is asked first and the microphone only after the camera is
        // granted. Each prompt ends onCreate early; onRequestPermissionsResult then recreates the
        // activity to run it again.
        if(!xd.checkPermission(new String[]{CAMERA})){
            new AlertDialog.Builder(this).setTitle(xd.TR("Need Permissions"))
                    .setMessage(xd.TR("need permission to use this section"))
                    .setPositiveButton(xd.TR("PROCEED"), (dialog, which) -> xd.requestPermission(this, new String[]{CAMERA},100))
                    .setNegativeButton(xd.TR("CANCEL"), null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }else{
            if(!xd.checkPermission(new String[]{RECORD_AUDIO})){
                new AlertDialog.Builder(this).setTitle(xd.TR("Need Permissions"))
                        .setMessage(xd.TR("need permission to use this section"))
                        .setPositiveButton(xd.TR("PROCEED"), (dialog, which) -> xd.requestPermission(this, new String[]{RECORD_AUDIO},101))
                        .setNegativeButton(xd.TR("CANCEL"), null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                return;
            }
        }
        profile_target=findViewById(R.id.profile_target);
        TXT_name_target=findViewById(R.id.name_target);
        btn_call_green=findViewById(R.id.btn_call_green);
        btn_call_red=findViewById(R.id.btn_call_red);
        JSONObject response=null;
        try {
            response=new JSONObject(data_intent);
            String header_text="";
            Call_Type=response.getString("call_type");
            username_creator=response.getString("username_creator");
            username_target=response.getString("username_target");
            // Only "create_call" data fills in the header. The creator's side also announces the
            // call to the server; the target's side shows the accept button.
            if(response.getString("action").equals("create_call")){
                if(username_creator.equals(xd.get_username())) {
                    // The field may hold several comma-separated URLs; only the first is loaded,
                    // e.g. "u1,u2" loads "u1".
                    Picasso.get().load(response.getString("profile_target").split(",")[0]).resize(150, 150).centerCrop().into(profile_target);
                    header_text=xd.TR("Calling")+"  ("+response.getString("name_target")+")";
                    try {
                        IOSocket.getInstance().getIoSocket().emit("call_",new JSONObject()
                                .put("username", xd.get_username())
                                .put("android_id", xd.get_android_id())
                                .put("lang", xd.pref.getString("lang","en"))
                                .put("package_name", xd.get_package())
                                .put("username_creator", xd.get_username())
                                .put("android_id_creator", xd.get_android_id())
                                .put("username_target", username_target)
                                .put("call_type", Call_Type)
                                .put("action","create_call"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Picasso.get().load(response.getString("profile_creator")).resize(150, 150).centerCrop().into(profile_target);
                    header_text=xd.TR("Calling From")+"  ("+response.getString("name_creator")+")";
                    btn_call_green.setVisibility(View.VISIBLE);
                }
            }
            TXT_name_target.setText(header_text);
            JSONObject finalResponse = response;
            // Ends the call toward the other party: the target if this user created the call,
            // otherwise the "username" field of the data.
            btn_call_red.setOnClickListener(v->{
                try {
                    if(finalResponse.getString("username_creator").equals(xd.get_username())) {
                        call_change(finalResponse.getString("username_target"),"end_call");
                    }else{
                        call_change(finalResponse.getString("username"),"end_call");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            // Only the receiving side can accept; taps on the creator's side do nothing.
            btn_call_green.setOnClickListener(v ->{ if(!username_creator.equals(xd.get_username())){call_change(username_creator,"accept_call");} });
            // For "is_random" calls the red button is hidden for 5 seconds. The same data is then
            // handed to on_call_change as if it came from the server, so its "action" decides what
            // follows.
            if(response.has("is_random")) {
                btn_call_red.setVisibility(View.GONE);
                TXT_name_target.setText("Creating video call ....");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TXT_name_target.setText("");
                        btn_call_red.setVisibility(View.VISIBLE);
                        on_call_change(finalResponse);
                    }
                }, 5000);

            }
        }catch (Exception e) {Log.e("============>",e+"::::");}
        // Reached only when both permissions are granted, because the permission prompts return
        // earlier.
        MainActivity.getInstance().AdmobInterstitialShow_ifLoaded(0);

    }

    public void call_change(String username,String val) {
        try {IOSocket.getInstance().getIoSocket().emit("call_",new JSONObject()
                .put("username", xd.get_username())
                .put("android_id", xd.get_android_id())
                .put("lang", xd.pref.getString("lang","en"))
                .put("package_name", xd.get_package())
                .put("username_target", username)
                .put("action",val));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for server events and for the delayed "is_random" hand-off. The work is posted
     * to the UI thread because it touches views. Handled actions are fake_call, end_call,
     * accept_call, data_call and error_call; any other action is ignored.
     */
    public void on_call_change(JSONObject data) {
        runOnUiThread(()-> {
            JSONObject body;
            try {
            if(data.getString("action").equals("fake_call")){
                Log.e("+++++++++++------>",data.getString("body"));
                stop_camera_view();
                setup_VideoView(username_target,data.getString("body"));
            }else{
                // Hides the call area and the VideoView, then closes the screen; onDestroy
                // releases the media.
                if (data.getString("action").equals("end_call")) {
                        constraint_call.setVisibility(View.GONE);
                        remove_VideoView();
                        TXT_name_target.setText(xd.TR("Call Ended"));
                        finish();
                }else if(data.getString("action").equals("accept_call")){
                    Log.e("+++++++++++++++++","++++++++++++++++++++++++"+ new Random().nextInt());
                    btn_call_green.setVisibility(View.GONE);
                    if(Call_Type.equals("video_call"))
                        constraint_call.setVisibility(View.VISIBLE);
                    // The creator becomes the initiator. Only the initiator creates the offer in
                    // maybeStart; the other side answers it.
                    if(data.getString("username_creator").equals(xd.get_username())){
                        isInitiator=true;
                    }else{
                        isInitiator=false;
                    }
                    // start() builds the tracks and peer connection and ends by sending "got user
                    // media". isChannelReady is set only afterwards, so maybeStart does nothing on
                    // this side until it is.
                    start();
                    isChannelReady=true;

                }else if(data.getString("action").equals("data_call")){
                    Log.e("*****************","******************************" + " "+ new Random().nextInt());
                    try {
                        // The peer reports its media is ready. Both sides call maybeStart, but
                        // only the initiator sends an offer, and isStarted turns repeat calls into
                        // no-ops.
                        if(data.getString("body").equals("got user media")){
                            maybeStart();
                        }else{
                            body=new JSONObject(data.getString("body"));
                            Log.e(TAG, "connectToSignallingServer: got message " + body);
                            if (body.getString("type").equals("offer")) {
                                Log.e(TAG, "connectToSignallingServer: received an offer " + isInitiator + " " + isStarted);
                                // A receiver that has not started marks itself started here, so
                                // later candidate messages are accepted.
                                if (!isInitiator && !isStarted) {
                                    maybeStart();
                                }
                                // The remote offer must be set before doAnswer, because the answer
                                // is created against it.
                                peerConnection.setRemoteDescription(new SimpleSdpObserver(), new SessionDescription(SessionDescription.Type.OFFER, body.getString("sdp")));
                                doAnswer();
                            } else if (body.getString("type").equals("answer") && isStarted) {
                                peerConnection.setRemoteDescription(new SimpleSdpObserver(), new SessionDescription(SessionDescription.Type.ANSWER, body.getString("sdp")));
                            } else if (body.getString("type").equals("candidate") && isStarted) {
                                Log.e(TAG, "connectToSignallingServer: receiving candidates");
                                // Keys match those written in onIceCandidate: "id" is sdpMid,
                                // "label" is sdpMLineIndex and "candidate" is the candidate SDP
                                // line.
                                IceCandidate candidate = new IceCandidate(body.getString("id"), body.getInt("label"), body.getString("candidate"));
                                peerConnection.addIceCandidate(candidate);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(data.getString("action").equals("error_call")){
                    constraint_call.setVisibility(View.GONE);
                    TXT_name_target.setText(xd.TR("Call Ended"));
                    if(data.has("need_licence")){
                        xd.ShowDialog_plan_list(true,data.getString("body"));
                        return;
                    }else if(data.has("need_vip")){
                        return;
                    }
                    SweetAlertDialog pDialog=new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(data.getString("body"))
                            .setConfirmText(xd.TR("back"))
                            .setConfirmClickListener(sDialog -> {sDialog.dismiss();finish();});
                    pDialog.setCancelable(false);
                    SweetAlertDialogSetFont(pDialog).show();
                }
            }
            } catch (JSONException e) {
            e.printStackTrace();
            }
        });
    }

    /**
     * Codes 100 (camera) and 101 (microphone) match the requests in onCreate. When granted, the
     * activity is recreated to rerun onCreate. If a rationale can still be shown, it asks again
     * and stores an "is_never_ask_" flag; otherwise it recreates the activity and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==100){
            if (xd.checkPermission(new String[]{CAMERA})) {
                recreate();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA)) {
                xd.requestPermission(this,new String[]{CAMERA},100);
                xd.editor.putBoolean("is_never_ask_"+CAMERA,true).apply();
            } else{
                recreate();
                Toast.makeText(getApplicationContext(), "اجازه دسترسی داده نشد . مجدد تلاش کنید", Toast.LENGTH_LONG).show();
            }

        }else if(requestCode==101){
            if (xd.checkPermission(new String[]{RECORD_AUDIO})) {
                recreate();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {
                xd.requestPermission(this,new String[]{RECORD_AUDIO},101);
                xd.editor.putBoolean("is_never_ask_"+RECORD_AUDIO,true).apply();
            } else{
                recreate();
                Toast.makeText(getApplicationContext(), "اجازه دسترسی داده نشد . مجدد تلاش کنید", Toast.LENGTH_LONG).show();
            }
        } else
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sets the font on the title, content and both buttons when the dialog is shown. Returns the
     * same dialog so calls can be chained.
     */
    private SweetAlertDialog SweetAlertDialogSetFont(SweetAlertDialog mSweetAlertDialog ){
        mSweetAlertDialog.setOnShowListener((dialogInterface) -> {
            SweetAlertDialog dialog = (SweetAlertDialog) dialogInterface;
            ((TextView) dialog.findViewById(R.id.title_text)).setTypeface(ResourcesCompat.getFont(this,R.font.iran_sans_medium));
            ((TextView) dialog.findViewById(R.id.content_text)).setTypeface(ResourcesCompat.getFont(this,R.font.iran_sans_medium));
            ((Button) dialog.findViewById(R.id.confirm_button)).setTypeface(ResourcesCompat.getFont(this,R.font.iran_sans_medium));
            ((Button) dialog.findViewById(R.id.cancel_button)).setTypeface(ResourcesCompat.getFont(this,R.font.iran_sans_medium));
        });
        return mSweetAlertDialog;
    }



    /**
     * Releases the capturer, texture helper, connection, sources, tracks, factory, renderers and
     * EGL context, nulling each handle so a second call skips it. Release errors from the
     * renderers and EGL are ignored, because onAddStream or stop_remote_ may already have
     * released them.
     */
    private void  stop_camera_view() {
        if (videoCapturer != null) {
            try {videoCapturer.stopCapture();} catch (InterruptedException e) {e.printStackTrace();}
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (mediaStream != null) {
            try {mediaStream.dispose();}catch (Exception ignored){}
            try {mediaStream = null;}catch (Exception ignored){}
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack.dispose();
            remoteVideoTrack = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        try {surfaceView.release();}catch (Exception ignored) { }
        try {surfaceViewTarget.release();}catch (Exception ignored){ }
        try {rootEglBase.release();} catch (Exception ignored) { }
    }
    @Override
    protected void onDestroy() {
        // Cleared before media release so getInstance() stops returning this screen first.
        instance=null;
        stop_camera_view();
        m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
        super.onDestroy();
    }
    /**
     * Order matters. The EGL context comes first, since renderers, codecs and the capture helper
     * use it. The factory must exist before the tracks, and the connection before tracks are added
     * to it.
     */
    private void start() {
        initializeSurfaceViews();
        initializePeerConnectionFactory();
        createVideoTrackFromCameraAndShowIt();
        initializePeerConnections();
        startStreamingVideo();
    }
    /**
     * Creates the answer to the remote offer, sets it as the local description and sends it to the
     * peer.
     */
    private void doAnswer() {
        peerConnection.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                JSONObject message = new JSONObject();
                try {
                    message.put("type", "answer");
                    message.put("sdp", sessionDescription.description);
                    sendCallData(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new MediaConstraints());
    }
    /**
     * Needs isChannelReady, which is set after start(), and isStarted still false. The initiator
     * then sends the offer; the other side only marks itself started and waits for one.
     */
    private void maybeStart() {
        Log.e(TAG, "maybeStart: " + isStarted + " " + isChannelReady);
        if (!isStarted && isChannelReady) {
            isStarted = true;
            if (isInitiator) {
                doCall();
            }
        }
    }

    /**
     * The offer always asks to receive both audio and video, even for audio calls. Audio calls
     * switch video off later, in onAddStream.
     */
    private void doCall() {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.e(TAG, "onCreateSuccess: ");
                peerConnection.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                JSONObject message = new JSONObject();
                try {
                    message.put("type", "offer");
                    message.put("sdp", sessionDescription.description);
                    sendCallData(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, sdpMediaConstraints);
    }
    /**
     * Wraps one signalling message in a "data_call_" event for the other party. The message is
     * either a JSONObject or the plain string "got user media". If this user is the target, it
     * goes to the creator, otherwise to the target. Example: creator "a", target "b", running as
     * "b" sends to "a".
     */
    private void sendCallData(Object message) {
        try {
            Log.e("----------------->",xd.get_username()+"::::");
            IOSocket.getInstance().getIoSocket().emit("data_call_",new JSONObject()
                    .put("username", xd.get_username())
                    .put("android_id", xd.get_android_id())
                    .put("lang", xd.pref.getString("lang","en"))
                    .put("package_name", xd.get_package())
                    .put("username_target", (username_target.equals(xd.get_username())?username_creator:username_target))
                    .put("body", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Both renderers share the one EGL context created here, and later steps reuse it.
     */
    private void initializeSurfaceViews() {
        rootEglBase = EglBase.create();
        surfaceView.init(rootEglBase.getEglBaseContext(), null);
        surfaceView.setEnableHardwareScaler(true);
        surfaceView.setMirror(true);

        surfaceViewTarget.init(rootEglBase.getEglBaseContext(), null);
        surfaceViewTarget.setEnableHardwareScaler(true);
        surfaceViewTarget.setMirror(true);
    }

    private void initializePeerConnectionFactory() {
        // The last argument enables H.264 High Profile.
        final VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(),   true /* enableIntelVp8Encoder */, true);
        final VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Captures 1280x720 at 30 fps from the camera chosen by createCameraCapturer. The local video
     * track is "100" and the audio track "101". Only video gets a local sink (surfaceView), so the
     * user's own voice is not played back.
     */
    private void createVideoTrackFromCameraAndShowIt() {
        audioConstraints = new MediaConstraints();
        VideoCapturer videoCapturer = createVideoCapturer();
        if(videoCapturer!=null){
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
            videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.initialize(surfaceTextureHelper, this, videoSource.getCapturerObserver());
            videoCapturer.startCapture(VIDEO_RESOLUTION_WIDTH, VIDEO_RESOLUTION_HEIGHT, FPS);
        }else{
            videoSource = factory.createVideoSource(false);
        }
        localVideoTrack = factory.createVideoTrack("100", videoSource);
        localVideoTrack.setEnabled(true);
        localVideoTrack.addSink(surfaceView);
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack("101", audioSource);
    }
    private void initializePeerConnections() {
        peerConnection = createPeerConnection(factory);
    }
    /**
     * Both tracks carry the same stream id, so the other side receives them as one stream in
     * onAddStream. Sending "got user media" last tells the peer this side is ready.
     */
    private void startStreamingVideo() {
        mediaStream = factory.createLocalMediaStream("ARDAMS");
        mediaStream.addTrack(localVideoTrack);
        mediaStream.addTrack(localAudioTrack);
        List<String> mediaStreamLabels = new ArrayList<>();
        mediaStreamLabels.add(mediaStream.getId());
        peerConnection.addTrack(localVideoTrack,mediaStreamLabels);
        peerConnection.addTrack(localAudioTrack,mediaStreamLabels);
        sendCallData("got user media");
    }
    private PeerConnection createPeerConnection(PeerConnectionFactory factory) {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // Only this one STUN server is configured.
        PeerConnection.IceServer.Builder iceServerBuilder=PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302");
        iceServerBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        iceServers.add(iceServerBuilder.createIceServer());

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        MediaConstraints pcConstraints = new MediaConstraints();
        PeerConnection.Observer pcObserver = new PeerConnection.Observer() {


            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.e(TAG, "onSignalingChange: ");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.e(TAG, "onIceConnectionChange: ");
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.e(TAG, "onIceConnectionReceivingChange: ");
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.e(TAG, "onIceGatheringChange: ");
            }

            // Every locally gathered candidate is forwarded to the peer as a "candidate" message.
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.e(TAG, "onIceCandidate: ");
                JSONObject message = new JSONObject();
                try {
                    message.put("type", "candidate");
                    message.put("label", iceCandidate.sdpMLineIndex);
                    message.put("id", iceCandidate.sdpMid);
                    message.put("candidate", iceCandidate.sdp);
                    Log.e(TAG, "onIceCandidate: sending candidate " + message);
                    sendCallData(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.e(TAG, "onIceCandidatesRemoved: ");
            }


            // Each side adds exactly one video and one audio track in startStreamingVideo, so
            // index 0 is the other party's track. For any call type other than "video_call", both
            // video tracks are disabled, and the capturer, both sources, both renderers and the
            // EGL context are released.
            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.e("------------------->", "ON STREAM: " + mediaStream.videoTracks.size());
                Log.e(TAG, "onAddStream: " + mediaStream.videoTracks.size());
                remoteVideoTrack = mediaStream.videoTracks.get(0);
                remoteAudioTrack = mediaStream.audioTracks.get(0);
                remoteAudioTrack.setEnabled(true);
                remoteVideoTrack.setEnabled(true);
                remoteVideoTrack.addSink(surfaceViewTarget);
                if(Call_Type.equals("video_call")) {
                    localVideoTrack.setEnabled(true);
                    remoteVideoTrack.setEnabled(true);
                }else{
                    localVideoTrack.setEnabled(false);
                    remoteVideoTrack.setEnabled(false);
                    if (videoCapturer != null) {
                        try {videoCapturer.stopCapture();} catch (InterruptedException e) {e.printStackTrace();}
                        videoCapturer = null;
                    }
                    if (videoSource != null) {
                        videoSource.dispose();
                        videoSource = null;
                    }
                    if (audioSource != null) {
                        audioSource.dispose();
                        audioSource = null;
                    }
                    try {surfaceView.release();}catch (Exception ignored) { }
                    try {surfaceViewTarget.release();}catch (Exception ignored){ }
                    try {rootEglBase.release();} catch (Exception ignored) { }
                }

            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.e(TAG, "onRemoveStream: ");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.e(TAG, "onDataChannel: ");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.e(TAG, "onRenegotiationNeeded: ");
            }


        };

        return factory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);
    }
    /**
     * Uses Camera2 when the device supports it and Camera1 with texture capture otherwise. It sets
     * the field as well as returning it, so stop_camera_view can stop the capturer.
     */
    private VideoCapturer createVideoCapturer() {
            if (!useCamera2()) {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        } else {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        }
        return videoCapturer;
    }
    /**
     * Tries a front-facing camera first, then any other camera. Returns null when no device yields
     * a capturer.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find a front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this);
    }


    //Handle with view window
    private void remove_VideoView(){
        VideoView video_view_target= findViewById(R.id.video_view_target);
        video_view_target.setVisibility(View.GONE);
    }
    /**
     * Like stop_camera_view, but it leaves videoCapturer, surfaceTextureHelper, localVideoTrack,
     * factory and surfaceView in place.
     */
    private void stop_remote_() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (mediaStream != null) {
            try {mediaStream.dispose();}catch (Exception ignored){}
            try {mediaStream = null;}catch (Exception ignored){}
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack.dispose();
            remoteVideoTrack = null;
        }
        try {surfaceViewTarget.release();}catch (Exception ignored){ }
        try {rootEglBase.release();} catch (Exception ignored) { }
    }
    /**
     * Plays url in video_view_target while a new peer connection is built by start(). This side
     * initiates when username, the call's target, differs from the current user.
     */
    private void setup_VideoView(String username,String url) {
        stop_remote_();
        btn_call_green.setVisibility(View.GONE);
        ic_audio_speaker.setImageResource(R.drawable.ic_round_volume_up_24);
        constraint_call.setVisibility(View.VISIBLE);

        if(!username.equals(xd.get_username())){
            isInitiator=true;
        }else{
            isInitiator=false;
        }
        start();
        isChannelReady=true;

        VideoView videoView=findViewById(R.id.video_view_target);
        videoView.setVisibility(View.VISIBLE);
        btn_call_green.setVisibility(View.GONE);
        Uri uri=Uri.parse(url);
        videoView.setVideoURI(uri);
        videoView.start();
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        // The spinner is shown for a fixed 5 seconds, regardless of playback state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
            }
        }, 5000);
    }

}
