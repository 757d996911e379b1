/* Stand-in for the native decoder TMCH264DecNative, which can't be had here:
 * the six JNI methods that TMCH264Dec declares, handing the H.264 decoding on to libavcodec.
 * The licence value arrives masked and is left so. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>

#define TMCH264DEC_STATUS_OK        0
#define TMCH264DEC_STATUS_OUT_IMAGE 1
#define TMCH264DEC_ERROR_MEMORY     -1001
#define TMCH264DEC_ERROR_INIT       -1002
#define TMCH264DEC_ERROR_DECODE     -1003

#define JNI(name) JNIEXPORT jint JNICALL Java_jp_co_selnelor_tmch264dec_TMCH264Dec_##name

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame; /* the picture that came out last */
} Decoder;

static void freeDecoder(Decoder *d) {
	if (d) {
		avcodec_free_context(&d->ctx);
		av_packet_free(&d->pkt);
		av_frame_free(&d->frame);
		free(d);
	}
}

JNI(GetVersionNative)(JNIEnv *env, jobject self) {
	return (jint) avcodec_version();
}

JNI(InitNative)(JNIEnv *env, jobject self, jlong license, jbyteArray image, jint imageSize, jlongArray pmNative) {
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	Decoder *d = calloc(1, sizeof *d);
	if (!d || !(d->ctx = avcodec_alloc_context3(codec)) || !(d->pkt = av_packet_alloc()) || !(d->frame = av_frame_alloc())) {
		freeDecoder(d);
		return TMCH264DEC_ERROR_MEMORY;
	}
	d->ctx->flags2 |= AV_CODEC_FLAG2_CHUNKS; /* NAL units arrive one at a time */
	if (!codec || avcodec_open2(d->ctx, codec, NULL) < 0) {
		freeDecoder(d);
		return TMCH264DEC_ERROR_INIT;
	}
	jlong handle = (jlong) (intptr_t) d;
	(*env)->SetLongArrayRegion(env, pmNative, 0, 1, &handle);
	return TMCH264DEC_STATUS_OK;
}

JNI(FinalNative)(JNIEnv *env, jobject self, jlong pmNative) {
	freeDecoder((Decoder *) (intptr_t) pmNative);
	return TMCH264DEC_STATUS_OK;
}

JNI(DecodeNALNative)(JNIEnv *env, jobject self, jlong pmNative, jbyteArray nal, jint offset, jint length) {
	Decoder *d = (Decoder *) (intptr_t) pmNative;
	if (av_new_packet(d->pkt, length) < 0) {
		return TMCH264DEC_ERROR_MEMORY;
	}
	(*env)->GetByteArrayRegion(env, nal, offset, length, (jbyte *) d->pkt->data);
	int ret = (*env)->ExceptionCheck(env) ? AVERROR_INVALIDDATA : avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (ret < 0) {
		return TMCH264DEC_ERROR_DECODE;
	}
	ret = avcodec_receive_frame(d->ctx, d->frame);
	if (ret == 0) {
		return TMCH264DEC_STATUS_OUT_IMAGE;
	}
	return ret == AVERROR(EAGAIN) ? TMCH264DEC_STATUS_OK : TMCH264DEC_ERROR_DECODE;
}

JNI(GetSizeNative)(JNIEnv *env, jobject self, jlong pmNative, jintArray pmWidth, jintArray pmHeight) {
	AVFrame *f = ((Decoder *) (intptr_t) pmNative)->frame;
	(*env)->SetIntArrayRegion(env, pmWidth, 0, 1, &f->width);
	(*env)->SetIntArrayRegion(env, pmHeight, 0, 1, &f->height);
	return TMCH264DEC_STATUS_OK;
}

/* Planar YUV 4:2:0: Y, then U, then V, rows without padding. */
JNI(GetImageNative)(JNIEnv *env, jobject self, jlong pmNative, jbyteArray image) {
	AVFrame *f = ((Decoder *) (intptr_t) pmNative)->frame;
	jint pos = 0;
	for (int p = 0; p < 3; p++) {
		int w = p ? f->width / 2 : f->width;
		int h = p ? f->height / 2 : f->height;
		for (int y = 0; y < h; y++, pos += w) {
			(*env)->SetByteArrayRegion(env, image, pos, w, (const jbyte *) (f->data[p] + y * f->linesize[p]));
		}
	}
	return TMCH264DEC_STATUS_OK;
}
