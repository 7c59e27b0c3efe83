// Stand-in for the rnn_filters JNI library of RNNoise, which can't be had, and for which no RNNoise
// is served: the native methods of com.solnetro.audio.libraries.dlls.audio_filters.rnnoise.RNNoise,
// handed on to libspeexdsp's preprocessor noise suppression, one per classID. It needs no model, so
// the model path is not read. Mono audio goes through in 10 ms pieces; a shorter rest is left as
// it is.
#include "jni_instances.h"
#include <speex/speex_preprocess.h>

namespace {
struct Denoiser {
    SpeexPreprocessState *state;
    int frameSize;
    ~Denoiser() { speex_preprocess_state_destroy(state); }
};
Instances<Denoiser> denoisers;
}

#define RNNOISE(name) Java_com_solnetro_audio_libraries_dlls_audio_1filters_rnnoise_RNNoise_##name

extern "C" {

JNIEXPORT jint JNICALL RNNOISE(createRNNoise)(JNIEnv *, jobject, jint classID, jint rate, jint, jstring) {
    Denoiser *denoiser = new Denoiser{speex_preprocess_state_init(rate / 100, rate), rate / 100};
    int on = 1;
    speex_preprocess_ctl(denoiser->state, SPEEX_PREPROCESS_SET_DENOISE, &on);
    denoisers.put(classID, denoiser);
    return 1;
}

// returns the number of samples denoised, or -1 for an unknown classID
JNIEXPORT jint JNICALL RNNOISE(processStreamRNNoise)(JNIEnv *env, jobject, jint classID, jshortArray audioData,
                                                     jint offset, jint len) {
    Denoiser *denoiser = denoisers.get(classID);
    if (!denoiser) return -1;
    return withSamples(env, audioData, offset, len, [&](jshort *samples) {
        int done = 0;
        for (; done + denoiser->frameSize <= len; done += denoiser->frameSize)
            speex_preprocess_run(denoiser->state, samples + done);
        return done;
    });
}

JNIEXPORT jint JNICALL RNNOISE(destroyRNNoise)(JNIEnv *, jobject, jint classID) {
    return denoisers.destroy(classID);
}

}
