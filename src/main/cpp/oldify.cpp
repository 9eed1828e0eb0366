// Aging of a face photo on OpenCV: the natives of OdifyProcessor and WarpService.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>
#include <vector>

namespace {

struct Processor {
    float ages = 100;
};

// Points 19 to 40: 16 on the face's outline, then the mouth corners, the cheeks and the eye bags.
const int CONTOUR_POINTS = 16;

cv::Point2f readPoint(JNIEnv *env, jobject point) {
    jclass clazz = env->GetObjectClass(point);
    return {env->GetFloatField(point, env->GetFieldID(clazz, "x", "F")),
            env->GetFloatField(point, env->GetFieldID(clazz, "y", "F"))};
}

// The nine points that every call passes, in the order of the Java signature.
struct Face {
    cv::Point2f eyeL, eyeR, mouthL, mouthR, mouth, contourL, contourR, chin, top;
    cv::Point2f center, across, down;  // face centre; unit vectors from the left eye to the right, and downwards
    float halfWidth, halfHeight;

    Face(JNIEnv *env, jobject const points[9]) {
        cv::Point2f *fields[] = {&eyeL, &eyeR, &mouthL, &mouthR, &mouth, &contourL, &contourR, &chin, &top};
        for (int i = 0; i < 9; i++) *fields[i] = readPoint(env, points[i]);
        center = (top + chin) * 0.5f;
        down = chin - top;
        halfHeight = std::max(1.0f, (float) cv::norm(down) / 2);
        down *= 1.0f / (2 * halfHeight);
        across = {-down.y, down.x};
        if (across.dot(eyeR - eyeL) < 0) across = -across;
        halfWidth = std::max(1.0f, std::abs(across.dot(contourR - contourL)) / 2);
    }

    cv::Point2f outline(float angle) const {
        return center + across * (halfWidth * std::cos(angle)) + down * (halfHeight * std::sin(angle));
    }
};

float ageFactor(float ages) {
    return std::min(1.2f, std::max(0.0f, (ages - 20) / 80));
}

void addPoint(JNIEnv *env, jobject list, jclass pointClass, cv::Point2f p) {
    jmethodID init = env->GetMethodID(pointClass, "<init>", "(FF)V");
    jmethodID add = env->GetMethodID(env->GetObjectClass(list), "add", "(Ljava/lang/Object;)Z");
    jobject point = env->NewObject(pointClass, init, p.x, p.y);
    env->CallBooleanMethod(list, add, point);
    env->DeleteLocalRef(point);
}

jobject listField(JNIEnv *env, jobject thiz, const char *name) {
    return env->GetObjectField(thiz, env->GetFieldID(env->GetObjectClass(thiz), name, "Ljava/util/ArrayList;"));
}

float tpsKernel(float r2) {
    return r2 > 0 ? r2 * std::log(r2) : 0;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_dev_ly_oldboothvideolib_OdifyProcessor_n_1new(JNIEnv *, jobject) {
    return (jlong) new Processor();
}

JNIEXPORT void JNICALL Java_com_dev_ly_oldboothvideolib_OdifyProcessor_n_1release(JNIEnv *, jclass, jlong ptr) {
    delete (Processor *) ptr;
}

JNIEXPORT void JNICALL Java_com_dev_ly_oldboothvideolib_OdifyProcessor_n_1setAges(JNIEnv *, jclass, jlong ptr, jfloat ages) {
    ((Processor *) ptr)->ages = ages;
}

JNIEXPORT jfloat JNICALL Java_com_dev_ly_oldboothvideolib_OdifyProcessor_n_1getAges(JNIEnv *, jclass, jlong ptr) {
    return ((Processor *) ptr)->ages;
}

// Fills sourcePoints and targetPoints with 41 points: 0 to 18 anchor the masks and stay, 19 to 40
// sag with age, the lower face most, and the jaw widens.
JNIEXPORT void JNICALL Java_com_dev_ly_oldboothvideolib_OdifyProcessor_n_1processImageSize(
        JNIEnv *env, jobject thiz, jlong ptr, jobject imageSize, jobject eyel, jobject eyer,
        jobject mouthLeft, jobject mouthRight, jobject mouth, jobject faceContourLeft,
        jobject faceContourRight, jobject chin, jobject faceContourTop) {
    jobject given[9] = {eyel, eyer, mouthLeft, mouthRight, mouth, faceContourLeft, faceContourRight, chin, faceContourTop};
    Face face(env, given);
    cv::Point2f size = readPoint(env, imageSize);
    std::vector<cv::Point2f> source;
    for (int i = 0; i < 8; i++) {  // corners and edge midpoints of the image
        static const float grid[8][2] = {{0, 0}, {0.5f, 0}, {1, 0}, {1, 0.5f}, {1, 1}, {0.5f, 1}, {0, 1}, {0, 0.5f}};
        source.emplace_back(grid[i][0] * size.x, grid[i][1] * size.y);
    }
    cv::Point2f eyeMid = (face.eyeL + face.eyeR) * 0.5f;
    source.insert(source.end(), {face.eyeL, face.eyeR, face.mouthL, face.mouthR, face.mouth, face.contourL,
                                 face.contourR, face.chin, face.top, eyeMid, (eyeMid + face.mouth) * 0.5f});
    std::vector<cv::Point2f> target(source);
    float age = ageFactor(((Processor *) ptr)->ages);
    float sag = age * face.halfHeight * 0.06f;
    for (int i = 0; i < CONTOUR_POINTS; i++) {
        float angle = (float) (2 * CV_PI * i / CONTOUR_POINTS);
        float lower = std::max(0.0f, std::sin(angle));
        source.push_back(face.outline(angle));
        target.push_back(source.back() + face.down * (sag * (0.2f + lower)) +
                         face.across * (face.halfWidth * 0.05f * age * lower * std::cos(angle)));
    }
    cv::Point2f inner[6] = {face.mouthL, face.mouthR, (face.eyeL + face.mouthL) * 0.5f, (face.eyeR + face.mouthR) * 0.5f,
                            face.eyeL + face.down * (face.halfHeight * 0.12f), face.eyeR + face.down * (face.halfHeight * 0.12f)};
    float innerSag[6] = {0.8f, 0.8f, 0.6f, 0.6f, 0.3f, 0.3f};
    for (int i = 0; i < 6; i++) {
        source.push_back(inner[i]);
        target.push_back(inner[i] + face.down * (sag * innerSag[i]));
    }
    jobject sourceList = listField(env, thiz, "sourcePoints");
    jobject targetList = listField(env, thiz, "targetPoints");
    jclass pointClass = env->GetObjectClass(imageSize);
    for (size_t i = 0; i < source.size(); i++) {
        addPoint(env, sourceList, pointClass, source[i]);
        addPoint(env, targetList, pointClass, target[i]);
    }
}

// Returns the address of a new Mat of the input's size: the masks, old and very old weighted by
// the age, carried onto the face by the eyes and the chin and blended inside the face's outline,
// more with age; the eyes, the mouth and the rest of the photo stay as they were.
JNIEXPORT jlong JNICALL Java_com_dev_ly_oldboothvideolib_OdifyProcessor_n_1processImage(
        JNIEnv *env, jobject, jlong ptr, jlong ptrFormBitmap, jlong faceMaskVeryOld, jlong faceMaskOld,
        jobject eyel, jobject eyer, jobject mouthLeft, jobject mouthRight, jobject mouth,
        jobject faceContourLeft, jobject faceContourRight, jobject chin, jobject faceContourTop) {
    const cv::Mat &input = *(cv::Mat *) ptrFormBitmap;
    cv::Mat *result = new cv::Mat(input.clone());
    if (faceMaskOld == 0 || faceMaskVeryOld == 0) return (jlong) result;
    jobject given[9] = {eyel, eyer, mouthLeft, mouthRight, mouth, faceContourLeft, faceContourRight, chin, faceContourTop};
    Face face(env, given);
    float ages = ((Processor *) ptr)->ages;

    const cv::Mat &old = *(cv::Mat *) faceMaskOld;
    cv::Mat veryOld, texture;
    cv::resize(*(cv::Mat *) faceMaskVeryOld, veryOld, old.size());
    float veryOldWeight = std::min(1.0f, std::max(0.0f, (ages - 50) / 50));
    cv::addWeighted(old, 1 - veryOldWeight, veryOld, veryOldWeight, 0, texture);
    if (texture.channels() != input.channels()) cv::cvtColor(texture, texture, input.channels() == 4 ? cv::COLOR_BGR2BGRA : cv::COLOR_BGRA2BGR);

    // where the eyes and the chin lie on a mask
    cv::Point2f maskPoints[3] = {{0.3f * old.cols, 0.4f * old.rows}, {0.7f * old.cols, 0.4f * old.rows}, {0.5f * old.cols, 0.98f * old.rows}};
    cv::Point2f facePoints[3] = {face.eyeL, face.eyeR, face.chin};
    cv::Mat warped;
    cv::warpAffine(texture, warped, cv::getAffineTransform(maskPoints, facePoints), input.size(), cv::INTER_LINEAR, cv::BORDER_REPLICATE);

    cv::Mat alpha = cv::Mat::zeros(input.size(), CV_32F);
    std::vector<cv::Point> outline;
    for (int i = 0; i < 64; i++) outline.push_back(face.outline((float) (2 * CV_PI * i / 64)));
    cv::fillConvexPoly(alpha, outline, cv::Scalar(1));
    float eyeRadius = (float) cv::norm(face.eyeR - face.eyeL) * 0.22f;
    float angle = (float) (std::atan2(face.across.y, face.across.x) * 180 / CV_PI);
    for (cv::Point2f eye : {face.eyeL, face.eyeR})
        cv::ellipse(alpha, eye, cv::Size2f(eyeRadius * 2.4f, eyeRadius * 1.4f), angle, 0, 360, cv::Scalar(0), -1);
    cv::ellipse(alpha, face.mouth, cv::Size2f((float) cv::norm(face.mouthR - face.mouthL) * 1.1f, face.halfHeight * 0.16f),
                angle, 0, 360, cv::Scalar(0), -1);
    int blur = ((int) (face.halfWidth / 4)) | 1;
    cv::GaussianBlur(alpha, alpha, cv::Size(blur, blur), 0);
    alpha *= 0.25f + 0.45f * std::min(1.0f, std::max(0.0f, ages / 100));

    for (int y = 0; y < input.rows; y++) {
        const float *a = alpha.ptr<float>(y);
        const uchar *w = warped.ptr<uchar>(y);
        uchar *out = result->ptr<uchar>(y);
        for (int x = 0; x < input.cols; x++) {
            if (a[x] <= 0) continue;
            for (int c = 0; c < std::min(3, input.channels()); c++) {
                int i = x * input.channels() + c;
                out[i] = cv::saturate_cast<uchar>(out[i] * (1 - a[x]) + w[i] * a[x]);
            }
        }
    }
    return (jlong) result;
}

// Solves the thin-plate spline that carries each target point to its source point, in image
// coordinates divided by the image size, and writes it into imageSize after the size: the
// weights of the points as x, y pairs, then the offset and the x and y columns of the affine
// part. The kernel is U(r) = r^2 log r^2. False where the array is too short or the system
// can't be solved.
JNIEXPORT jboolean JNICALL Java_com_dev_ly_oldboothvideolib_WarpService_n_1tpsTransformSourceLandmarks(
        JNIEnv *env, jclass, jobject source, jobject target, jfloatArray imageSize) {
    jclass listClass = env->GetObjectClass(source);
    jmethodID sizeMethod = env->GetMethodID(listClass, "size", "()I");
    jmethodID getMethod = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
    int n = env->CallIntMethod(source, sizeMethod);
    jsize length = env->GetArrayLength(imageSize);
    if (n != env->CallIntMethod(target, sizeMethod) || length < 2 + 2 * (n + 3)) return JNI_FALSE;
    std::vector<float> values(length);
    env->GetFloatArrayRegion(imageSize, 0, length, values.data());
    if (values[0] <= 0 || values[1] <= 0) return JNI_FALSE;
    cv::Size2f size(values[0], values[1]);
    std::vector<cv::Point2f> from(n), to(n);
    for (int i = 0; i < n; i++) {
        jobject s = env->CallObjectMethod(source, getMethod, i);
        jobject t = env->CallObjectMethod(target, getMethod, i);
        cv::Point2f sp = readPoint(env, s), tp = readPoint(env, t);
        from[i] = {tp.x / size.width, tp.y / size.height};
        to[i] = {sp.x / size.width, sp.y / size.height};
        env->DeleteLocalRef(s);
        env->DeleteLocalRef(t);
    }
    cv::Mat system = cv::Mat::zeros(n + 3, n + 3, CV_64F), rhs = cv::Mat::zeros(n + 3, 2, CV_64F), solution;
    for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
            cv::Point2f d = from[i] - from[j];
            system.at<double>(i, j) = tpsKernel(d.dot(d));
        }
        double row[3] = {1, from[i].x, from[i].y};
        for (int k = 0; k < 3; k++) system.at<double>(i, n + k) = system.at<double>(n + k, i) = row[k];
        rhs.at<double>(i, 0) = to[i].x;
        rhs.at<double>(i, 1) = to[i].y;
    }
    if (!cv::solve(system, rhs, solution, cv::DECOMP_LU)) return JNI_FALSE;
    for (int i = 0; i < n + 3; i++) {
        values[2 + 2 * i] = (float) solution.at<double>(i, 0);
        values[3 + 2 * i] = (float) solution.at<double>(i, 1);
    }
    env->SetFloatArrayRegion(imageSize, 0, length, values.data());
    return JNI_TRUE;
}

}
