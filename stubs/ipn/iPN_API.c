/*
 * Stand-in for libiPN_API.so, the vendor's push client library, and for its push server, which
 * can't be had. JNI for the members com.fenbevel callers use: iPN_Debug, iPN_Initialize and the
 * Subscribe/UnSubscribe pairs for Email, MQTTMessage, XinGe and Voip.
 *
 * The subscriptions are kept here, in memory. Initialize records the server string as given
 * (opaque) and the key. Each call answers with com.fenbevel.ipn.iPN_API's iPN_Error_* codes:
 * not initialized, no token, a key other than the one initialized, an id that isn't subscribed.
 * A subscribe writes a new subscriber id into subscriberId[0]; an unsubscribe removes it.
 * With debugging on, each call is appended to the log path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define iPN_Error_Success 0
#define iPN_Error_Invalid_AuthCode -1
#define iPN_Error_Invalid_Token -2
#define iPN_Error_SubscriberID_NotExist -6
#define iPN_Error_Internal_Error -7

enum channel { EMAIL, MQTT_MESSAGE, XINGE, VOIP };
static const char *channel_names[] = { "Email", "MQTTMessage", "XinGe", "Voip" };

struct subscription {
	enum channel channel;
	int id;
	char *token;
	char *target;
	struct subscription *next;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_debug = 0;
static char g_log_path[1024];
static char *g_server = NULL;
static char *g_key = NULL;
static int g_next_id = 0;
static struct subscription *g_subs = NULL;

static void debug_log(const char *fmt, ...)
{
	if (!g_debug)
		return;
	FILE *f = fopen(g_log_path, "a");
	if (!f)
		return;
	va_list ap;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

static char *copy_string(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* must hold g_lock */
static int check(const char *token, const char *key)
{
	if (g_key == NULL)
		return iPN_Error_Internal_Error;
	if (token == NULL || *token == '\0')
		return iPN_Error_Invalid_Token;
	if (key == NULL || strcmp(key, g_key) != 0)
		return iPN_Error_Invalid_AuthCode;
	return iPN_Error_Success;
}

static jint subscribe(JNIEnv *env, enum channel channel, jstring jtoken, jstring jkey, jstring jtarget,
		      jintArray out)
{
	char *token = copy_string(env, jtoken), *key = copy_string(env, jkey);
	char *target = copy_string(env, jtarget);
	pthread_mutex_lock(&g_lock);
	int rc = check(token, key);
	debug_log("iPN_Subscribe_%s(%s, %s) = %d", channel_names[channel], token ? token : "(null)",
		  target ? target : "(null)", rc);
	if (rc == iPN_Error_Success) {
		struct subscription *s = calloc(1, sizeof *s);
		s->channel = channel;
		s->id = ++g_next_id;
		s->token = strdup(token);
		s->target = target;
		target = NULL;
		s->next = g_subs;
		g_subs = s;
		jint id = s->id;
		(*env)->SetIntArrayRegion(env, out, 0, 1, &id);
	}
	pthread_mutex_unlock(&g_lock);
	free(token);
	free(key);
	free(target);
	return rc;
}

static jint unsubscribe(JNIEnv *env, enum channel channel, jstring jtoken, jstring jkey, jint id)
{
	char *token = copy_string(env, jtoken), *key = copy_string(env, jkey);
	pthread_mutex_lock(&g_lock);
	int rc = check(token, key);
	if (rc == iPN_Error_Success) {
		struct subscription **p = &g_subs;
		while (*p && !((*p)->channel == channel && (*p)->id == id && strcmp((*p)->token, token) == 0))
			p = &(*p)->next;
		if (*p == NULL) {
			rc = iPN_Error_SubscriberID_NotExist;
		} else {
			struct subscription *gone = *p;
			*p = gone->next;
			free(gone->token);
			free(gone->target);
			free(gone);
		}
	}
	debug_log("iPN_UnSubscribe_%s(%s, %d) = %d", channel_names[channel], token ? token : "(null)", id, rc);
	pthread_mutex_unlock(&g_lock);
	free(token);
	free(key);
	return rc;
}

JNIEXPORT void JNICALL Java_com_fenbevel_ipn_iPN_1API_iPN_1Debug(JNIEnv *env, jclass cls, jint enable,
								 jstring path)
{
	char *p = copy_string(env, path);
	pthread_mutex_lock(&g_lock);
	g_debug = enable != 0 && p != NULL;
	snprintf(g_log_path, sizeof g_log_path, "%s", p ? p : "");
	pthread_mutex_unlock(&g_lock);
	free(p);
}

JNIEXPORT jint JNICALL Java_com_fenbevel_ipn_iPN_1API_iPN_1Initialize(JNIEnv *env, jclass cls,
								     jstring server, jstring key)
{
	char *s = copy_string(env, server), *k = copy_string(env, key);
	pthread_mutex_lock(&g_lock);
	free(g_server);
	free(g_key);
	g_server = s;
	g_key = k;
	debug_log("iPN_Initialize(%s) = 0", s ? s : "(null)");
	pthread_mutex_unlock(&g_lock);
	return iPN_Error_Success;
}

#define CHANNEL_PAIR(NAME, CHANNEL)                                                               \
	JNIEXPORT jint JNICALL Java_com_fenbevel_ipn_iPN_1API_iPN_1Subscribe_1##NAME(                   \
		JNIEnv *env, jclass cls, jstring token, jstring key, jstring target, jintArray id)      \
	{                                                                                       \
		return subscribe(env, CHANNEL, token, key, target, id);                             \
	}                                                                                       \
	JNIEXPORT jint JNICALL Java_com_fenbevel_ipn_iPN_1API_iPN_1UnSubscribe_1##NAME(                 \
		JNIEnv *env, jclass cls, jstring token, jstring key, jint id)                          \
	{                                                                                       \
		return unsubscribe(env, CHANNEL, token, key, id);                                   \
	}

CHANNEL_PAIR(Email, EMAIL)
CHANNEL_PAIR(MQTTMessage, MQTT_MESSAGE)
CHANNEL_PAIR(XinGe, XINGE)
CHANNEL_PAIR(Voip, VOIP)
