/*
 * Stand-in for SAP's native library sapscc20jni, which can't be had here.
 * It holds the native methods of com.sap.scc.jni.CpicDriver, CpicTrace and SecStoreAccess,
 * and talks plain TCP to the stand-in SAP system stubs/SapSystem.java, not CPIC:
 * blocks of a 4-byte big-endian length and that many bytes; a block of length 0 hands
 * the turn to the other side. The message server is reached like an application server;
 * a SAProuter route "/H/router/H/host" is reached at its last hop; group and SNC values
 * are taken and not used; the DNS cache TTLs are kept and not used.
 * The secure store is a plain text file of KEY=VALUE lines.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

#define CM_OK 0
#define CM_SEND_RECEIVED 1
#define CM_ALLOCATE_FAILURE_NO_RETRY 1
#define CM_DEALLOCATED_ABEND 17
#define CM_DEALLOCATED_NORMAL 18
#define CM_PROGRAM_PARAMETER_CHECK 24
#define CM_SAP_TIMEOUT_RETRY 10001
#define CONV_ID_LN 8
#define MAX_CONVS 256

typedef struct
{
    int used;
    int fd;
    char id[CONV_ID_LN];
    int holdsTurn;    /* this side has sent and not yet handed the turn over */
    uint32_t pending; /* bytes of the partner's current block not yet received */
    int closed;       /* the partner has closed the conversation */
} Conv;

static Conv convs[MAX_CONVS];
static unsigned int convCounter;
static pthread_mutex_t convLock = PTHREAD_MUTEX_INITIALIZER;
static int traceLevel;
static char tracePath[4096];
static jint dnsCacheTTL, dnsNegativeCacheTTL;

static void trace(const char *fmt, ...)
{
    if (traceLevel <= 0 || tracePath[0] == '\0')
        return;
    FILE *f = fopen(tracePath, "a");
    if (f == NULL)
        return;
    time_t now = time(NULL);
    char stamp[32];
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(f, "%s CPIC ", stamp);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void throwCommunication(JNIEnv *env, const char *msg, int rc)
{
    jclass cls = (*env)->FindClass(env, "com/sap/scc/jni/CpicCommunicationException");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    jobject ex = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, msg), rc);
    (*env)->Throw(env, (jthrowable) ex);
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (c != NULL)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

static Conv *findConv(JNIEnv *env, jbyteArray convId)
{
    char id[CONV_ID_LN];
    if (convId == NULL || (*env)->GetArrayLength(env, convId) < CONV_ID_LN)
        return NULL;
    (*env)->GetByteArrayRegion(env, convId, 0, CONV_ID_LN, (jbyte *) id);
    Conv *found = NULL;
    pthread_mutex_lock(&convLock);
    for (int i = 0; i < MAX_CONVS && found == NULL; i++)
        if (convs[i].used && memcmp(convs[i].id, id, CONV_ID_LN) == 0)
            found = &convs[i];
    pthread_mutex_unlock(&convLock);
    return found;
}

static int writeAll(int fd, const char *p, size_t n)
{
    while (n > 0)
    {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR)
            continue;
        if (w < 0)
            return -1;
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

/* 0: read all, 1: end of stream, -1: error */
static int readAll(int fd, char *p, size_t n)
{
    while (n > 0)
    {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return r == 0 ? 1 : -1;
        p += r;
        n -= (size_t) r;
    }
    return 0;
}

static jbyteArray connectTo(JNIEnv *env, const char *call, jstring jhost, jstring jserv)
{
    const char *host = chars(env, jhost), *serv = chars(env, jserv);
    char msg[512];
    jbyteArray result = NULL;
    int fd = -1;

    if (host == NULL || serv == NULL)
    {
        throwCommunication(env, "Host or service missing", CM_ALLOCATE_FAILURE_NO_RETRY);
        goto done;
    }
    const char *hop = host, *next;
    while ((next = strstr(hop, "/H/")) != NULL)
        hop = next + 3;

    struct addrinfo hints, *addrs, *a;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    int gai = getaddrinfo(hop, serv, &hints, &addrs);
    if (gai != 0)
    {
        snprintf(msg, sizeof msg, "Cannot resolve %s:%s: %s", hop, serv, gai_strerror(gai));
        throwCommunication(env, msg, CM_ALLOCATE_FAILURE_NO_RETRY);
        goto done;
    }
    int err = 0;
    for (a = addrs; a != NULL && fd < 0; a = a->ai_next)
    {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0)
        {
            err = errno;
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(addrs);
    if (fd < 0)
    {
        snprintf(msg, sizeof msg, "Connect to %s:%s failed: %s", hop, serv, strerror(err));
        trace("%s %s:%s failed: %s", call, hop, serv, strerror(err));
        throwCommunication(env, msg, CM_ALLOCATE_FAILURE_NO_RETRY);
        goto done;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);

    Conv *conv = NULL;
    char id[CONV_ID_LN + 1];
    pthread_mutex_lock(&convLock);
    for (int i = 0; i < MAX_CONVS && conv == NULL; i++)
        if (!convs[i].used)
            conv = &convs[i];
    if (conv != NULL)
    {
        snprintf(id, sizeof id, "%08u", ++convCounter % 100000000u);
        memset(conv, 0, sizeof *conv);
        conv->used = 1;
        conv->fd = fd;
        memcpy(conv->id, id, CONV_ID_LN);
    }
    pthread_mutex_unlock(&convLock);
    if (conv == NULL)
    {
        close(fd);
        throwCommunication(env, "Too many conversations", CM_ALLOCATE_FAILURE_NO_RETRY);
        goto done;
    }
    trace("%s %s:%s convId=%s", call, hop, serv, id);
    result = (*env)->NewByteArray(env, CONV_ID_LN);
    (*env)->SetByteArrayRegion(env, result, 0, CONV_ID_LN, (jbyte *) id);

done:
    release(env, jhost, host);
    release(env, jserv, serv);
    return result;
}

JNIEXPORT void JNICALL Java_com_sap_scc_jni_CpicDriver_init(JNIEnv *env, jclass cls)
{
    trace("init");
}

JNIEXPORT jstring JNICALL Java_com_sap_scc_jni_CpicDriver_getOwnHostName(JNIEnv *env, jclass cls)
{
    char name[256];
    if (gethostname(name, sizeof name) != 0)
    {
        throwCommunication(env, strerror(errno), errno);
        return NULL;
    }
    name[sizeof name - 1] = '\0';
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jbyteArray JNICALL Java_com_sap_scc_jni_CpicDriver_connectToAS(JNIEnv *env, jclass cls,
    jstring gwhost, jstring gwserv, jstring ashost, jstring asserv,
    jbyte sncMode, jbyte sncQop, jstring sncMyName, jstring sncPartnerName, jstring sncLib)
{
    return connectTo(env, "connectToAS", gwhost, gwserv);
}

JNIEXPORT jbyteArray JNICALL Java_com_sap_scc_jni_CpicDriver_connectOverMS(JNIEnv *env, jclass cls,
    jstring mshost, jstring msserv, jstring group, jstring sapRouter,
    jbyte sncMode, jbyte sncQop, jstring sncMyName, jstring sncPartnerName, jstring sncLib)
{
    return connectTo(env, "connectOverMS", mshost, msserv);
}

JNIEXPORT void JNICALL Java_com_sap_scc_jni_CpicDriver_send(JNIEnv *env, jclass cls,
    jbyteArray convId, jbyteArray data, jint offset, jint length)
{
    Conv *conv = findConv(env, convId);
    if (conv == NULL)
    {
        throwCommunication(env, "Unknown conversation", CM_PROGRAM_PARAMETER_CHECK);
        return;
    }
    char *block = malloc(4 + (size_t) length);
    uint32_t len = htonl((uint32_t) length);
    memcpy(block, &len, 4);
    (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) block + 4);
    if ((*env)->ExceptionCheck(env))
    {
        free(block);
        return;
    }
    int failed = writeAll(conv->fd, block, 4 + (size_t) length) != 0;
    free(block);
    trace("send convId=%.8s length=%d%s", conv->id, length, failed ? " failed" : "");
    if (failed)
        throwCommunication(env, strerror(errno), CM_DEALLOCATED_ABEND);
    else
        conv->holdsTurn = 1;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_receive(JNIEnv *env, jclass cls,
    jbyteArray convId, jbyteArray buffer, jint offset, jintArray cmStates, jint timeout)
{
    Conv *conv = findConv(env, convId);
    jint states[2] = { 0, 0 }; /* cmStates[1], cmStates[2] */
    jint rc = CM_OK;
    int io = 0;
    if (conv == NULL)
    {
        throwCommunication(env, "Unknown conversation", CM_PROGRAM_PARAMETER_CHECK);
        return CM_PROGRAM_PARAMETER_CHECK;
    }
    if (conv->holdsTurn)
    {
        static const char handOver[4] = { 0, 0, 0, 0 };
        if ((io = writeAll(conv->fd, handOver, 4)) != 0)
            goto failed;
        conv->holdsTurn = 0;
    }
    if (conv->closed)
    {
        rc = CM_DEALLOCATED_NORMAL;
    }
    else if (conv->pending == 0)
    {
        struct pollfd p = { conv->fd, POLLIN, 0 };
        int ready = poll(&p, 1, timeout);
        if (ready == 0)
            return CM_SAP_TIMEOUT_RETRY;
        uint32_t len;
        if (ready < 0 || (io = readAll(conv->fd, (char *) &len, 4)) < 0)
            goto failed;
        if (io == 1)
        {
            conv->closed = 1;
            rc = CM_DEALLOCATED_NORMAL;
        }
        else if ((conv->pending = ntohl(len)) == 0)
        {
            states[0] = CM_SEND_RECEIVED;
        }
    }
    if (rc == CM_OK && conv->pending > 0)
    {
        jsize room = (*env)->GetArrayLength(env, buffer) - offset;
        jsize n = (jsize) conv->pending < room ? (jsize) conv->pending : room;
        char *bytes = malloc(n > 0 ? (size_t) n : 1);
        io = readAll(conv->fd, bytes, (size_t) n);
        if (io == 0)
            (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) bytes);
        free(bytes);
        if (io != 0)
            goto failed;
        conv->pending -= (uint32_t) n;
        states[1] = n;
    }
    (*env)->SetIntArrayRegion(env, cmStates, 1, 2, states);
    trace("receive convId=%.8s rc=%d length=%d%s", conv->id, rc, states[1],
          states[0] == CM_SEND_RECEIVED ? " CM_SEND_RECEIVED" : "");
    return rc;

failed:
    trace("receive convId=%.8s failed", conv->id);
    throwCommunication(env, io == 1 ? "Conversation ended within a block" : strerror(errno), CM_DEALLOCATED_ABEND);
    return CM_DEALLOCATED_ABEND;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_close(JNIEnv *env, jclass cls, jbyteArray convId)
{
    Conv *conv = findConv(env, convId);
    if (conv == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    trace("close convId=%.8s", conv->id);
    pthread_mutex_lock(&convLock);
    close(conv->fd);
    conv->used = 0;
    pthread_mutex_unlock(&convLock);
    return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_cancel(JNIEnv *env, jclass cls, jbyteArray convId)
{
    Conv *conv = findConv(env, convId);
    if (conv == NULL)
    {
        throwCommunication(env, "Unknown conversation", CM_PROGRAM_PARAMETER_CHECK);
        return CM_PROGRAM_PARAMETER_CHECK;
    }
    trace("cancel convId=%.8s", conv->id);
    shutdown(conv->fd, SHUT_RDWR);
    return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_nativeGetDNSCacheTTL(JNIEnv *env, jclass cls)
{
    return dnsCacheTTL;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_nativeSetDNSCacheTTL(JNIEnv *env, jclass cls, jint ttl)
{
    dnsCacheTTL = ttl;
    return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_nativeGetDNSNegativeCacheTTL(JNIEnv *env, jclass cls)
{
    return dnsNegativeCacheTTL;
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicDriver_nativeSetDNSNegativeCacheTTL(JNIEnv *env, jclass cls, jint ttl)
{
    dnsNegativeCacheTTL = ttl;
    return CM_OK;
}

JNIEXPORT void JNICALL Java_com_sap_scc_jni_CpicTrace_setLevel(JNIEnv *env, jclass cls, jint level, jstring path)
{
    if (level < 0 || level > 3)
    {
        char msg[64];
        snprintf(msg, sizeof msg, "Invalid CPIC trace level %d", level);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "com/sap/scc/jni/CpicInvalidParameterException"), msg);
        return;
    }
    const char *p = chars(env, path);
    snprintf(tracePath, sizeof tracePath, "%s", p != NULL ? p : "");
    release(env, path, p);
    traceLevel = level;
    trace("setLevel %d", level);
}

JNIEXPORT jint JNICALL Java_com_sap_scc_jni_CpicTrace_getLevel(JNIEnv *env, jclass cls)
{
    return traceLevel;
}

JNIEXPORT jbyteArray JNICALL Java_com_sap_scc_jni_SecStoreAccess_getRecord(JNIEnv *env, jclass cls,
    jstring jpath, jstring jkey)
{
    const char *path = chars(env, jpath), *key = chars(env, jkey);
    jbyteArray result = NULL;
    char msg[512];
    FILE *f = path != NULL ? fopen(path, "r") : NULL;
    if (f == NULL || key == NULL)
    {
        snprintf(msg, sizeof msg, "Secure store %s can't be read", path != NULL ? path : "(none)");
    }
    else
    {
        size_t keyLen = strlen(key), cap = 0;
        char *line = NULL;
        ssize_t n;
        while (result == NULL && (n = getline(&line, &cap, f)) >= 0)
        {
            while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
                line[--n] = '\0';
            if ((size_t) n > keyLen && strncmp(line, key, keyLen) == 0 && line[keyLen] == '=')
            {
                result = (*env)->NewByteArray(env, (jsize) (n - keyLen - 1));
                (*env)->SetByteArrayRegion(env, result, 0, (jsize) (n - keyLen - 1), (jbyte *) line + keyLen + 1);
            }
        }
        free(line);
        snprintf(msg, sizeof msg, "Secure store has no record %s", key);
    }
    if (f != NULL)
        fclose(f);
    if (result == NULL)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "com/sap/scc/jni/SecStoreAccessException"), msg);
    release(env, jpath, path);
    release(env, jkey, key);
    return result;
}
