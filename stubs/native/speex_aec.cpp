// Stand-in for the speex_aec JNI library of EchoCanceller, which can't be had: the native methods
// of com.solnetro.audio.libraries.dlls.audio_filters.speex.EchoCanceller, handed on to
// libspeexdsp's echo canceller, one per classID. A frame is frameSizeInBytes / 2 samples.
#include "jni_instances.h"
#include <speex/speex_echo.h>

namespace {
struct Canceller {
    SpeexEchoState *state;
    int frameSize;
    ~Canceller() { speex_echo_state_destroy(state); }
};
Instances<Canceller> cancellers;
}

#define ECHO_CANCELLER(name) Java_com_solnetro_audio_libraries_dlls_audio_1filters_speex_EchoCanceller_##name

extern "C" {

JNIEXPORT void JNICALL ECHO_CANCELLER(open)(JNIEnv *, jobject, jint classID, jint sampleRate,
                                            jint frameSizeInBytes, jint numberOfSamplesInFilter) {
    Canceller *canceller = new Canceller{speex_echo_state_init(frameSizeInBytes / 2, numberOfSamplesInFilter), frameSizeInBytes / 2};
    int rate = sampleRate;
    speex_echo_ctl(canceller->state, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    cancellers.put(classID, canceller);
}

// output = input with the echo of echo removed
JNIEXPORT void JNICALL ECHO_CANCELLER(process)(JNIEnv *env, jobject, jint classID, jshortArray input, jint inputOffset,
                                               jshortArray echo, jint echoOffset, jshortArray output, jint outputOffset) {
    Canceller *canceller = cancellers.get(classID);
    if (!canceller) return;
    int n = canceller->frameSize;
    std::vector<jshort> in(n), played(n), out(n);
    env->GetShortArrayRegion(input, inputOffset, n, in.data());
    env->GetShortArrayRegion(echo, echoOffset, n, played.data());
    speex_echo_cancellation(canceller->state, in.data(), played.data(), out.data());
    env->SetShortArrayRegion(output, outputOffset, n, out.data());
}

JNIEXPORT void JNICALL ECHO_CANCELLER(playback)(JNIEnv *env, jobject, jint classID, jshortArray echo, jint echoOffset) {
    Canceller *canceller = cancellers.get(classID);
    if (!canceller) return;
    withSamples(env, echo, echoOffset, canceller->frameSize, [&](jshort *played) {
        speex_echo_playback(canceller->state, played);
        return 0;
    });
}

// output = the captured frame with the echo of the frames given to playback removed
JNIEXPORT void JNICALL ECHO_CANCELLER(capture)(JNIEnv *env, jobject, jint classID, jshortArray captured, jint capturedOffset,
                                               jshortArray output, jint outputOffset) {
    Canceller *canceller = cancellers.get(classID);
    if (!canceller) return;
    int n = canceller->frameSize;
    std::vector<jshort> in(n), out(n);
    env->GetShortArrayRegion(captured, capturedOffset, n, in.data());
    speex_echo_capture(canceller->state, in.data(), out.data());
    env->SetShortArrayRegion(output, outputOffset, n, out.data());
}

JNIEXPORT void JNICALL ECHO_CANCELLER(close)(JNIEnv *, jobject, jint classID) {
    cancellers.destroy(classID);
}

}
