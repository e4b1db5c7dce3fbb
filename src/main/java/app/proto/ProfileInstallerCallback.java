/*
 * One class serves three library callback interfaces: a protobuf list converter, a
 * ProfileInstaller diagnostics callback and a javax.inject Provider. The final mode field, fixed
 * at construction, is the only state. It decides whether the two ProfileInstaller callbacks log
 * anything. convert returns the same result for every mode, and get ignores mode and builds fresh
 * track defaults on each call.
 */
package app.proto;

import android.util.Log;
import androidx.profileinstaller.ProfileInstaller;
import com.google.protobuf.Internal;
import io.livekit.android.room.DefaultsManager;
import io.livekit.android.room.participant.AudioTrackPublishDefaults;
import io.livekit.android.room.participant.VideoTrackPublishDefaults;
import io.livekit.android.room.track.LocalAudioTrackOptions;
import io.livekit.android.room.track.LocalVideoTrackOptions;
import io.livekit.android.room.track.VideoPreset169;

import java.io.Serializable;
import javax.inject.Provider;

public final class ProfileInstallerCallback implements Internal.ListAdapter.Converter<Object, Object>,
        ProfileInstaller.DiagnosticsCallback, Provider<Object> {
    /**
     * Read by three methods. Value 4 makes both ProfileInstaller callbacks do nothing, any other
     * value makes them log, and convert's result is the same for every value.
     */
    public final int mode;

    public ProfileInstallerCallback(int i) {
        this.mode = i;
    }

    private final void ignoreDiagnostic() {}

    private final void ignoreResult(Serializable serializable, int i) {}

    // Converts a wire number to its enum value, UNRECOGNIZED when the number is unknown.
    @Override
    public Object convert(Object obj) {
        // Both branches do the same lookup, so mode never changes the result. obj must be an
        // Integer, or the cast throws ClassCastException.
        switch (this.mode) {
            case 0:
                {
                    SignalFieldEnum value = SignalFieldEnum.forNumber((Integer) obj);
                    return value == null ? SignalFieldEnum.UNRECOGNIZED : value;
                }
            default:
                {
                    SignalFieldEnum value = SignalFieldEnum.forNumber((Integer) obj);
                    return value == null ? SignalFieldEnum.UNRECOGNIZED : value;
                }
        }
    }

    // Logs the name of an install result; results 6 to 8 carry the exception that caused them.
    @Override
    public void onResultReceived(Serializable serializable, int i) {
        // With mode 4 the result code and serializable are dropped unread. In every other mode the
        // code is mapped to a name and logged.
        switch (this.mode) {
            case 4:
                break;
            default:
                {
                    String message;
                    // Codes outside 1–8, 10 and 11, for example 9 or 0, get an empty message, and
                    // that message is still logged at debug level.
                    switch (i) {
                        case 1:
                            message = "RESULT_INSTALL_SUCCESS";
                            break;
                        case 2:
                            message = "RESULT_ALREADY_INSTALLED";
                            break;
                        case 3:
                            message = "RESULT_UNSUPPORTED_ART_VERSION";
                            break;
                        case 4:
                            message = "RESULT_NOT_WRITABLE";
                            break;
                        case 5:
                            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            break;
                        case 6:
                            message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            break;
                        case 7:
                            message = "RESULT_IO_EXCEPTION";
                            break;
                        case 8:
                            message = "RESULT_PARSE_EXCEPTION";
                            break;
                        case 10:
                            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            break;
                        case 11:
                            message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            break;
                        default:
                            message = "";
                            break;
                    }
                    // Only codes 6, 7 and 8 reach Log.e, which casts serializable to Throwable.
                    // For those codes the caller must pass a Throwable, or the cast throws. For
                    // example, code 7 logs RESULT_IO_EXCEPTION with that throwable, while code 2
                    // ignores serializable entirely.
                    if (i != 6 && i != 7 && i != 8) {
                        Log.d("ProfileInstaller", message);
                        break;
                    }
                    Log.e("ProfileInstaller", message, (Throwable) serializable);
                    break;
                }
        }
    }

    @Override
    public void onDiagnosticReceived() {
        // Outside mode 4 the same fixed diagnostic text is logged on every call, since the method
        // takes no arguments to tell diagnostics apart.
        switch (this.mode) {
            case 4:
                break;
            default:
                {
                    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                    break;
                }
        }
    }

    @Override
    public Object get() {
        // Each call returns a new DefaultsManager whose four default fields are all freshly built
        // objects, so separate callers do not share them.
        DefaultsManager options = new DefaultsManager();
        options.audioTrackCaptureDefaults = new LocalAudioTrackOptions();
        options.audioTrackPublishDefaults = new AudioTrackPublishDefaults();
        // Only the capture settings of the H720 preset come from VideoPreset169. The other three
        // arguments are passed as literals.
        options.videoTrackCaptureDefaults = new LocalVideoTrackOptions(false, null, 1, VideoPreset169.H720.capture);
        options.videoTrackPublishDefaults = new VideoTrackPublishDefaults();
        return options;
    }
}
