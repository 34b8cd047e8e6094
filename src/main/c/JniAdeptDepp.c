/*
 * JNI glue: the natives of cbsw.instrument.adept.JniAdeptDepp's dmgr, depp and djtg classes,
 * each calling the Adept function it is named for on the board that dmgr.open opened.
 */
#include <stdio.h>
#include <jni.h>
#include "dpcdecl.h"
#include "dmgr.h"
#include "depp.h"
#include "djtg.h"
#include "cbsw_instrument_adept_JniAdeptDepp_dmgr.h"
#include "cbsw_instrument_adept_JniAdeptDepp_depp.h"
#include "cbsw_instrument_adept_JniAdeptDepp_djtg.h"

#define DMGR(f)	Java_cbsw_instrument_adept_JniAdeptDepp_00024dmgr_##f
#define DEPP(f)	Java_cbsw_instrument_adept_JniAdeptDepp_00024depp_##f
#define DJTG(f)	Java_cbsw_instrument_adept_JniAdeptDepp_00024djtg_##f

/* a Java byte array's elements, or NULL for a null array; released with the mode given */
#define BYTES(a)	((a) ? (BYTE *) (*env)->GetByteArrayElements(env, a, NULL) : NULL)
#define RELEASE(a, p, mode)	if (a) (*env)->ReleaseByteArrayElements(env, a, (jbyte *) (p), mode)

static HIF hif = 0;

static jstring hex (JNIEnv *env, BOOL ok, DWORD *value)
{
	char text[16];
	if (!ok) return NULL;
	snprintf(text, sizeof(text), "0x%08X", *value);
	return (*env)->NewStringUTF(env, text);
}

/* dmgr */

JNIEXPORT jint JNICALL DMGR(open) (JNIEnv *env, jclass cls, jstring deviceName)
{
	const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
	HIF opened;
	BOOL ok = DmgrOpen(&opened, (char *) name);
	(*env)->ReleaseStringUTFChars(env, deviceName, name);
	if (!ok) return 0;
	hif = opened;
	return DeppEnable(hif);
}

JNIEXPORT jint JNICALL DMGR(close) (JNIEnv *env, jclass cls)
{
	BOOL ok = DmgrClose(hif);
	hif = 0;
	return ok;
}

JNIEXPORT jint JNICALL DMGR(enumerate) (JNIEnv *env, jclass cls)
{
	int count = 0;
	return DmgrEnumDevices(&count) ? count : 0;
}

JNIEXPORT jstring JNICALL DMGR(getEnumeratedDevice) (JNIEnv *env, jclass cls, jint index)
{
	DVC dvc;
	char text[sizeof(dvc.szName) + sizeof(dvc.szConn) + 1];
	if (!DmgrGetDvc(index, &dvc)) return NULL;
	snprintf(text, sizeof(text), "%s/%s", dvc.szName, dvc.szConn);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL DMGR(getCapabilities) (JNIEnv *env, jclass cls, jint index)
{
	DVC dvc;
	DWORD dcap = 0;
	return hex(env, DmgrGetDvc(index, &dvc) && DmgrGetInfo(&dvc, dinfoDCAP, &dcap), &dcap);
}

JNIEXPORT jint JNICALL DMGR(getLastError) (JNIEnv *env, jclass cls)
{
	return DmgrGetLastError();
}

static jstring ercText (JNIEnv *env, jint errorCode, int description)
{
	char name[256], message[1024];
	if (!DmgrSzFromErc(errorCode, name, message)) return NULL;
	return (*env)->NewStringUTF(env, description ? message : name);
}

JNIEXPORT jstring JNICALL DMGR(getLastErrorName) (JNIEnv *env, jclass cls, jint errorCode)
{
	return ercText(env, errorCode, 0);
}

JNIEXPORT jstring JNICALL DMGR(getLastErrorDescription) (JNIEnv *env, jclass cls, jint errorCode)
{
	return ercText(env, errorCode, 1);
}

/* depp */

JNIEXPORT jint JNICALL DEPP(enable) (JNIEnv *env, jclass cls)
{
	return DeppEnable(hif);
}

JNIEXPORT jint JNICALL DEPP(disable) (JNIEnv *env, jclass cls)
{
	return DeppDisable(hif);
}

JNIEXPORT jint JNICALL DEPP(getSet) (JNIEnv *env, jclass cls, jbyteArray idx, jbyteArray data)
{
	BYTE *pbAddr = BYTES(idx), *pbData = BYTES(data);
	BOOL ok = DeppGetRegSet(hif, pbAddr, pbData, (*env)->GetArrayLength(env, data), 0);
	RELEASE(idx, pbAddr, JNI_ABORT);
	RELEASE(data, pbData, 0);
	return ok;
}

JNIEXPORT jint JNICALL DEPP(putSet) (JNIEnv *env, jclass cls, jbyteArray idxDat)
{
	BYTE *pb = BYTES(idxDat);
	BOOL ok = DeppPutRegSet(hif, pb, (*env)->GetArrayLength(env, idxDat) / 2, 0);
	RELEASE(idxDat, pb, JNI_ABORT);
	return ok;
}

JNIEXPORT jint JNICALL DEPP(getRepeat) (JNIEnv *env, jclass cls, jbyte idx, jbyteArray buf)
{
	BYTE *pb = BYTES(buf);
	BOOL ok = DeppGetRegRepeat(hif, idx, pb, (*env)->GetArrayLength(env, buf), 0);
	RELEASE(buf, pb, 0);
	return ok;
}

JNIEXPORT jint JNICALL DEPP(putRepeat) (JNIEnv *env, jclass cls, jbyte idx, jbyteArray buf)
{
	BYTE *pb = BYTES(buf);
	BOOL ok = DeppPutRegRepeat(hif, idx, pb, (*env)->GetArrayLength(env, buf), 0);
	RELEASE(buf, pb, JNI_ABORT);
	return ok;
}

/* djtg */

JNIEXPORT jboolean JNICALL DJTG(enable) (JNIEnv *env, jclass cls)
{
	return DjtgEnable(hif) == 1;
}

JNIEXPORT jboolean JNICALL DJTG(disable) (JNIEnv *env, jclass cls)
{
	return DjtgDisable(hif) == 1;
}

JNIEXPORT jstring JNICALL DJTG(getProperties) (JNIEnv *env, jclass cls, jint paramId)
{
	DWORD dprp = 0;
	return hex(env, DjtgGetPortProperties(hif, paramId, &dprp), &dprp);
}

static jboolean tmsTdi (JNIEnv *env, jint nbits, jbyteArray tmsTdi, jbyteArray tdo)
{
	BYTE *pbTmsTdi = BYTES(tmsTdi), *pbTdo = BYTES(tdo);
	BOOL ok = DjtgPutTmsTdiBits(hif, pbTmsTdi, pbTdo, nbits, 0);
	RELEASE(tmsTdi, pbTmsTdi, JNI_ABORT);
	RELEASE(tdo, pbTdo, 0);
	return ok == 1;
}

JNIEXPORT jboolean JNICALL DJTG(putTmsTdi__I_3B_3B) (JNIEnv *env, jclass cls, jint nbits, jbyteArray tms, jbyteArray tdo)
{
	return tmsTdi(env, nbits, tms, tdo);
}

JNIEXPORT jboolean JNICALL DJTG(putTmsTdi__I_3B) (JNIEnv *env, jclass cls, jint nbits, jbyteArray tms)
{
	return tmsTdi(env, nbits, tms, NULL);
}

/* TMS bits with TDI 0, or TDI bits with TMS 0, then one more clock if asked */
static jboolean bits (JNIEnv *env, int tdi, jint nbits, jbyteArray in, jbyteArray tdo, jboolean addTrailingClock)
{
	BYTE *pbIn = BYTES(in), *pbTdo = BYTES(tdo);
	BOOL ok = tdi ? DjtgPutTdiBits(hif, 0, pbIn, pbTdo, nbits, 0) : DjtgPutTmsBits(hif, 0, pbIn, pbTdo, nbits, 0);
	RELEASE(in, pbIn, JNI_ABORT);
	RELEASE(tdo, pbTdo, 0);
	if (ok && addTrailingClock) ok = DjtgClockTck(hif, 0, 0, 1, 0);
	return ok == 1;
}

JNIEXPORT jboolean JNICALL DJTG(putTms__I_3B_3BZ) (JNIEnv *env, jclass cls, jint nbits, jbyteArray tms, jbyteArray tdo, jboolean addTrailingClock)
{
	return bits(env, 0, nbits, tms, tdo, addTrailingClock);
}

JNIEXPORT jboolean JNICALL DJTG(putTms__I_3BZ) (JNIEnv *env, jclass cls, jint nbits, jbyteArray tms, jboolean addTrailingClock)
{
	return bits(env, 0, nbits, tms, NULL, addTrailingClock);
}

JNIEXPORT jboolean JNICALL DJTG(putTdi__I_3B_3BZ) (JNIEnv *env, jclass cls, jint nbits, jbyteArray tdi, jbyteArray tdo, jboolean addTrailingClock)
{
	return bits(env, 1, nbits, tdi, tdo, addTrailingClock);
}

JNIEXPORT jboolean JNICALL DJTG(putTdi__I_3BZ) (JNIEnv *env, jclass cls, jint nbits, jbyteArray tdi, jboolean addTrailingClock)
{
	return bits(env, 1, nbits, tdi, NULL, addTrailingClock);
}

JNIEXPORT jboolean JNICALL DJTG(clock) (JNIEnv *env, jclass cls, jboolean tms, jboolean tdi, jint nbits)
{
	return DjtgClockTck(hif, tms, tdi, nbits, 0) == 1;
}
