// Stand-in for the webrtc_apm JNI library of the four WebRTC classes, which can't be had: their
// native methods, handed on to Debian's webrtc-audio-processing (the 0.3 API), one
// webrtc::AudioProcessing per instance and classID.
//   WebrtcAEC3  echo cancellation; feedPlayedData goes to the reverse stream
//   WebrtcNS    noise suppression
//   WebrtcAGC2  gain control in adaptive digital mode
//   WebrtcAPM   the modules that setParameter switches on, by WebrtcApmConfig.PARAM_* number
// A setting that the 0.3 API has no counterpart for (the AGC2 settings 1 to 6, 8 to 10, 13, 14,
// 16, 19, 20, 26 and 29) is kept and has no effect. Audio goes through in 10 ms pieces at the
// instance's rate; a shorter rest is left as it is.
#include "jni_instances.h"
#include <cstring>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioProcessing;

namespace {
enum Parameter {
    GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_ENABLED = 7,
    GAIN_CONTROLLER2_ENABLED = 11,
    GAIN_CONTROLLER2_FIXED_DIGITAL_GAIN_DB = 12,
    HIGH_PASS_FILTER_ENABLED = 15,
    ECHO_CANCELLER_ENABLED = 17,
    ECHO_CANCELLER_MOBILE_MODE = 18,
    NOISE_SUPPRESSION_ENABLED = 21,
    NOISE_SUPPRESSION_LEVEL_K_LOW = 22,
    NOISE_SUPPRESSION_LEVEL_K_MODERATE = 23,
    NOISE_SUPPRESSION_LEVEL_K_HIGH = 24,
    NOISE_SUPPRESSION_LEVEL_K_VERY_HIGH = 25,
    TRANSIENT_SUPPRESSION_ENABLED = 27,
    VOICE_DETECTION_ENABLED = 28,
    LEVEL_ESTIMATION_ENABLED = 30,
    PARAMETER_COUNT = 31
};

struct Processor {
    AudioProcessing *apm;
    int sampleRate;
    int channels;
    float parameters[PARAMETER_COUNT];
    ~Processor() { delete apm; }
};

Instances<Processor> aec3s, nss, agc2s, apms;

Processor *create(Instances<Processor> &instances, int classID, int sampleRate, int channels) {
    webrtc::Config config;
    // the AEC finds the echo's delay itself, and no analog gain control runs beside the digital one
    config.Set<webrtc::ExtendedFilter>(new webrtc::ExtendedFilter(true));
    config.Set<webrtc::DelayAgnostic>(new webrtc::DelayAgnostic(true));
    config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
    Processor *processor = new Processor{AudioProcessing::Create(config), sampleRate, channels, {}};
    instances.put(classID, processor);
    return processor;
}

int initiate(Processor *processor) {
    if (!processor) return -1;
    AudioProcessing::ChannelLayout layout = processor->channels == 2 ? AudioProcessing::kStereo : AudioProcessing::kMono;
    return processor->apm->Initialize(processor->sampleRate, processor->sampleRate, processor->sampleRate, layout, layout, layout);
}

// Captured audio (reverse false) is processed in place; played audio (reverse true) is analysed as
// the echo reference. Returns 0, or the first error of the pieces.
int process(JNIEnv *env, Processor *processor, jshortArray data, jint offset, jint len, bool reverse) {
    if (!processor) return -1;
    int piece = processor->sampleRate / 100 * processor->channels;
    return withSamples(env, data, offset, len, [&](jshort *samples) {
        int result = 0;
        webrtc::AudioFrame frame;
        for (int done = 0; done + piece <= len; done += piece) {
            frame.sample_rate_hz_ = processor->sampleRate;
            frame.num_channels_ = processor->channels;
            frame.samples_per_channel_ = processor->sampleRate / 100;
            std::memcpy(frame.data_, samples + done, piece * sizeof(jshort));
            int status;
            if (reverse) {
                status = processor->apm->AnalyzeReverseStream(&frame);
            } else {
                processor->apm->set_stream_delay_ms(0);
                status = processor->apm->ProcessStream(&frame);
                std::memcpy(samples + done, frame.data_, piece * sizeof(jshort));
            }
            if (result == 0) result = status;
        }
        return result;
    });
}

// Switches the modules of a WebrtcAPM instance as its parameters say.
int apply(Processor *processor) {
    AudioProcessing *apm = processor->apm;
    float *p = processor->parameters;
    apm->gain_control()->set_mode(p[GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_ENABLED] != 0 ? webrtc::GainControl::kAdaptiveDigital
                                                                                     : webrtc::GainControl::kFixedDigital);
    apm->gain_control()->set_compression_gain_db((int) p[GAIN_CONTROLLER2_FIXED_DIGITAL_GAIN_DB]);
    apm->gain_control()->Enable(p[GAIN_CONTROLLER2_ENABLED] != 0);
    apm->high_pass_filter()->Enable(p[HIGH_PASS_FILTER_ENABLED] != 0);
    bool mobile = p[ECHO_CANCELLER_MOBILE_MODE] != 0;
    apm->echo_cancellation()->Enable(p[ECHO_CANCELLER_ENABLED] != 0 && !mobile);
    apm->echo_control_mobile()->Enable(p[ECHO_CANCELLER_ENABLED] != 0 && mobile);
    // the highest level flag that is set wins
    webrtc::NoiseSuppression::Level level = p[NOISE_SUPPRESSION_LEVEL_K_VERY_HIGH] != 0 ? webrtc::NoiseSuppression::kVeryHigh
            : p[NOISE_SUPPRESSION_LEVEL_K_HIGH] != 0 ? webrtc::NoiseSuppression::kHigh
            : p[NOISE_SUPPRESSION_LEVEL_K_MODERATE] != 0 ? webrtc::NoiseSuppression::kModerate
            : webrtc::NoiseSuppression::kLow;
    apm->noise_suppression()->set_level(level);
    apm->noise_suppression()->Enable(p[NOISE_SUPPRESSION_ENABLED] != 0);
    webrtc::Config config;
    config.Set<webrtc::ExperimentalNs>(new webrtc::ExperimentalNs(p[TRANSIENT_SUPPRESSION_ENABLED] != 0));
    apm->SetExtraOptions(config);
    apm->voice_detection()->Enable(p[VOICE_DETECTION_ENABLED] != 0);
    apm->level_estimator()->Enable(p[LEVEL_ESTIMATION_ENABLED] != 0);
    return 0;
}

int setParameter(Processor *processor, int parameterID, float value) {
    if (!processor || parameterID < 1 || parameterID >= PARAMETER_COUNT) return -1;
    processor->parameters[parameterID] = value;
    return 0;
}
}

#define AEC3(name) Java_com_solnetro_audio_libraries_dlls_audio_1filters_webrtc_WebrtcAEC3_##name
#define NS(name) Java_com_solnetro_audio_libraries_dlls_audio_1filters_webrtc_WebrtcNS_##name
#define AGC2(name) Java_com_solnetro_audio_libraries_dlls_audio_1filters_webrtc_WebrtcAGC2_##name
#define APM(name) Java_com_solnetro_audio_libraries_dlls_audio_1filters_webrtc_WebrtcAPM_##name

extern "C" {

JNIEXPORT jint JNICALL AEC3(createWebrtcAEC3)(JNIEnv *, jobject, jint classID, jint echoReferenceChannel, jint sampleRate) {
    return create(aec3s, classID, sampleRate, echoReferenceChannel)->apm->echo_cancellation()->Enable(true);
}
JNIEXPORT jint JNICALL AEC3(initiateWebrtcAEC3)(JNIEnv *, jobject, jint classID) {
    return initiate(aec3s.get(classID));
}
JNIEXPORT jint JNICALL AEC3(processStreamWebrtcAEC3)(JNIEnv *env, jobject, jint classID, jshortArray data, jint offset, jint len) {
    return process(env, aec3s.get(classID), data, offset, len, false);
}
JNIEXPORT jint JNICALL AEC3(feedPlayedDataWebrtcAEC3)(JNIEnv *env, jobject, jint classID, jshortArray data, jint offset, jint len) {
    return process(env, aec3s.get(classID), data, offset, len, true);
}
JNIEXPORT jint JNICALL AEC3(destroyWebrtcAEC3)(JNIEnv *, jobject, jint classID) {
    return aec3s.destroy(classID);
}

JNIEXPORT jint JNICALL NS(createWebrtcNS)(JNIEnv *, jobject, jint classID, jint sampleRate, jint channels) {
    return create(nss, classID, sampleRate, channels)->apm->noise_suppression()->Enable(true);
}
JNIEXPORT jint JNICALL NS(initiateWebrtcNS)(JNIEnv *, jobject, jint classID) {
    return initiate(nss.get(classID));
}
JNIEXPORT jint JNICALL NS(processStreamWebrtcNS)(JNIEnv *env, jobject, jint classID, jshortArray data, jint offset, jint length) {
    return process(env, nss.get(classID), data, offset, length, false);
}
JNIEXPORT jint JNICALL NS(destroyWebrtcNS)(JNIEnv *, jobject, jint classID) {
    return nss.destroy(classID);
}

JNIEXPORT jint JNICALL AGC2(createWebrtcAGC2)(JNIEnv *, jobject, jint classID, jint sampleRate, jint echoReferenceChannel) {
    webrtc::GainControl *gainControl = create(agc2s, classID, sampleRate, echoReferenceChannel)->apm->gain_control();
    gainControl->set_mode(webrtc::GainControl::kAdaptiveDigital);
    return gainControl->Enable(true);
}
JNIEXPORT jint JNICALL AGC2(setParameterWebrtcAGC2)(JNIEnv *, jobject, jint classID, jint parameterID, jfloat parameterValue) {
    return setParameter(agc2s.get(classID), parameterID, parameterValue);
}
JNIEXPORT jint JNICALL AGC2(initiateWebrtcAGC2)(JNIEnv *, jobject, jint classID) {
    return initiate(agc2s.get(classID));
}
JNIEXPORT jint JNICALL AGC2(processStreamWebrtcAGC2)(JNIEnv *env, jobject, jint classID, jshortArray data, jint offset, jint len) {
    return process(env, agc2s.get(classID), data, offset, len, false);
}
JNIEXPORT jint JNICALL AGC2(destroyWebrtcAGC2)(JNIEnv *, jobject, jint classID) {
    return agc2s.destroy(classID);
}

JNIEXPORT jint JNICALL APM(createWebrtcAPM)(JNIEnv *, jobject, jint classID, jint sampleRate, jint echoReferenceChannel) {
    create(apms, classID, sampleRate, echoReferenceChannel);
    return 0;
}
JNIEXPORT jint JNICALL APM(setParameterWebrtcAPM)(JNIEnv *, jobject, jint classID, jint parameterID, jfloat parameterValue) {
    Processor *processor = apms.get(classID);
    int result = setParameter(processor, parameterID, parameterValue);
    return result == 0 ? apply(processor) : result;
}
JNIEXPORT jint JNICALL APM(initiateWebrtcAPM)(JNIEnv *, jobject, jint classID) {
    Processor *processor = apms.get(classID);
    int result = initiate(processor);
    return result == 0 ? apply(processor) : result;
}
JNIEXPORT jint JNICALL APM(processStreamWebrtcAPM)(JNIEnv *env, jobject, jint classID, jshortArray data, jint offset, jint len) {
    return process(env, apms.get(classID), data, offset, len, false);
}
JNIEXPORT jint JNICALL APM(feedPlayedDataWebrtcAPM)(JNIEnv *env, jobject, jint classID, jshortArray data, jint offset, jint len) {
    return process(env, apms.get(classID), data, offset, len, true);
}
JNIEXPORT jint JNICALL APM(destroyWebrtcAPM)(JNIEnv *, jobject, jint classID) {
    return apms.destroy(classID);
}

}
