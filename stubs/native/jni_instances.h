// Shared by the JNI stand-ins of this folder: the native instances that a Java class keys by its
// classID, and the copying of a Java short[] range in and out around the native work.
#ifndef JNI_INSTANCES_H
#define JNI_INSTANCES_H

#include <jni.h>
#include <map>
#include <mutex>
#include <vector>

template <typename T> class Instances {
    std::map<int, T *> instances;
    std::mutex lock;

public:
    void put(int id, T *instance) {
        std::lock_guard<std::mutex> guard(lock);
        delete instances[id];
        instances[id] = instance;
    }

    // null for an ID that was never created or is destroyed
    T *get(int id) {
        std::lock_guard<std::mutex> guard(lock);
        auto it = instances.find(id);
        return it == instances.end() ? nullptr : it->second;
    }

    // deletes the instance; 1 when there was one, else 0
    int destroy(int id) {
        std::lock_guard<std::mutex> guard(lock);
        auto it = instances.find(id);
        if (it == instances.end()) return 0;
        delete it->second;
        instances.erase(it);
        return 1;
    }
};

// Runs work on a copy of array[offset, offset + length) and writes the copy back.
template <typename F> static int withSamples(JNIEnv *env, jshortArray array, jint offset, jint length, F work) {
    std::vector<jshort> samples(length > 0 ? length : 0);
    env->GetShortArrayRegion(array, offset, length, samples.data());
    int result = work(samples.data());
    env->SetShortArrayRegion(array, offset, length, samples.data());
    return result;
}

#endif
