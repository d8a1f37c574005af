/*
 * Stand-in for libP2PTunnelAgent_0.2.0.so, the vendor's P2P tunnel agent, which can't be had.
 * JNI for the members com.fenbevel.p2ptunnel.Agent's callers use: startAgent, stopAgent,
 * getP2PState, getAgentState.
 *
 * startAgent (blocks until stopAgent, also after a refused or failed login) reports to the status
 * server at statusIP:statusPort with lines "1:<p2p status>:<error>|" and "2:<port>:<socket
 * status>|", and sends "0:beat|" now and then.
 * It logs in to the gateway stand-in (stubs/gateway) at the address in the environment variable
 * PALALS_GATEWAY ("host:port", default 127.0.0.1:32108) with the DID and the last argument as the
 * password, then listens on 127.0.0.1:localPort. Each connection accepted there is carried, through
 * a new connection to the gateway, to remoteHost:remotePort as the gateway sees them.
 *
 * Gateway protocol, one field a line: "LOGIN\n<did>\n<password>\n" answered "OK <session>\n" or
 * "ERR <p2p status>\n"; "OPEN\n<session>\n<host>\n<port>\n", after which the bytes are relayed.
 * The AES key and the init string are taken as given and not used.
 *
 * At stop the status connection is closed in order, so that a status server still reading sees
 * its end (read returns -1). The sockets the agent connects with set SO_REUSEADDR: the library
 * picks its listening ports at random in 50000-59999, inside the ephemeral range, and a port left
 * in TIME_WAIT or FIN_WAIT2 here then never blocks its listeners (Java's ServerSocket sets it too).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* ConnectionManager's JNI_P2P_STATUS_* and SOCKET_CONNECT_* */
#define P2P_NOT_INIT -1
#define P2P_CONNECTING 1
#define P2P_CONNECT_FAIL 5
#define P2P_CONNECTED 7
#define SOCKET_LISTENING 1
#define ERR_OFFLINE -6
#define POLL_MS 200
#define BEAT_MS 10000

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_done = PTHREAD_COND_INITIALIZER;
static int g_running = 0;  /* getAgentState: 1 running, 0 stopped */
static int g_stop = 0;
static int g_relays = 0;   /* relay threads still running */
static int g_p2p = P2P_NOT_INIT;
static int g_status_fd = -1;

static int stopping(void)
{
	pthread_mutex_lock(&g_lock);
	int s = g_stop;
	pthread_mutex_unlock(&g_lock);
	return s;
}

/* closes at once (SO_LINGER 0) */
static void close_now(int fd)
{
	struct linger l = { 1, 0 };
	setsockopt(fd, SOL_SOCKET, SO_LINGER, &l, sizeof l);
	close(fd);
}

static int connect_to(const char *host, int port)
{
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	if (inet_pton(AF_INET, host, &a.sin_addr) != 1)
		return -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return -1;
	int one = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (connect(fd, (struct sockaddr *)&a, sizeof a) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

static void send_all(int fd, const char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
		if (n <= 0)
			return;
		buf += n;
		len -= (size_t)n;
	}
}

static void report(int code, int a, int b)
{
	char line[64];
	if (code == 1)
		g_p2p = a;
	int n = snprintf(line, sizeof line, "%d:%d:%d|", code, a, b);
	if (g_status_fd >= 0)
		send_all(g_status_fd, line, (size_t)n);
}

/* reads one line without reading past it, so relayed bytes stay in the socket */
static int read_line(int fd, char *buf, size_t size)
{
	size_t i = 0;
	while (i + 1 < size) {
		char c;
		if (recv(fd, &c, 1, 0) != 1)
			return -1;
		if (c == '\n')
			break;
		buf[i++] = c;
	}
	buf[i] = '\0';
	return (int)i;
}

static void gateway_address(char *host, size_t size, int *port)
{
	const char *env = getenv("PALALS_GATEWAY");
	snprintf(host, size, "%s", env && *env ? env : "127.0.0.1:32108");
	char *colon = strrchr(host, ':');
	*port = 32108;
	if (colon) {
		*colon = '\0';
		*port = atoi(colon + 1);
	}
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

struct relay {
	int local;
	int remote;
};

static void *relay_main(void *arg)
{
	struct relay *r = arg;
	struct pollfd p[2] = { { r->local, POLLIN, 0 }, { r->remote, POLLIN, 0 } };
	char buf[16384];
	int open = 1;
	while (open && !stopping()) {
		if (poll(p, 2, POLL_MS) < 0 && errno != EINTR)
			break;
		for (int i = 0; i < 2 && open; i++) {
			if (!p[i].revents)
				continue;
			ssize_t n = recv(p[i].fd, buf, sizeof buf, 0);
			if (n <= 0)
				open = 0;
			else
				send_all(p[1 - i].fd, buf, (size_t)n);
		}
	}
	close_now(r->local);
	close_now(r->remote);
	free(r);
	pthread_mutex_lock(&g_lock);
	g_relays--;
	pthread_cond_broadcast(&g_done);
	pthread_mutex_unlock(&g_lock);
	return NULL;
}

static void open_tunnel(int local, const char *gw_host, int gw_port, const char *session,
			const char *remote_host, int remote_port)
{
	int remote = connect_to(gw_host, gw_port);
	if (remote < 0) {
		close_now(local);
		return;
	}
	char head[512];
	int n = snprintf(head, sizeof head, "OPEN\n%s\n%s\n%d\n", session, remote_host, remote_port);
	send_all(remote, head, (size_t)n);
	struct relay *r = malloc(sizeof *r);
	r->local = local;
	r->remote = remote;
	pthread_t t;
	pthread_mutex_lock(&g_lock);
	g_relays++;
	pthread_mutex_unlock(&g_lock);
	if (pthread_create(&t, NULL, relay_main, r) == 0) {
		pthread_detach(t);
	} else {
		pthread_mutex_lock(&g_lock);
		g_relays--;
		pthread_mutex_unlock(&g_lock);
		close_now(local);
		close_now(remote);
		free(r);
	}
}

/* logs in; returns P2P_CONNECTED and fills session, or the p2p status of the failure */
static int login(const char *gw_host, int gw_port, const char *did, const char *password,
		 char *session, size_t size, int *err)
{
	*err = 0;
	int fd = connect_to(gw_host, gw_port);
	if (fd < 0) {
		*err = ERR_OFFLINE;
		return P2P_CONNECT_FAIL;
	}
	struct timeval tv = { 5, 0 };
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	char req[1024], reply[256];
	int n = snprintf(req, sizeof req, "LOGIN\n%s\n%s\n", did, password);
	send_all(fd, req, (size_t)n);
	int status = P2P_CONNECT_FAIL;
	if (read_line(fd, reply, sizeof reply) < 0) {
		*err = ERR_OFFLINE;
	} else if (strncmp(reply, "OK ", 3) == 0) {
		snprintf(session, size, "%s", reply + 3);
		status = P2P_CONNECTED;
	} else if (strncmp(reply, "ERR ", 4) == 0) {
		status = atoi(reply + 4);
	}
	close_now(fd);
	return status;
}

static int listen_local(int port)
{
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	int one = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (bind(fd, (struct sockaddr *)&a, sizeof a) != 0 || listen(fd, 16) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

static void run_agent(const char *did, const char *password, int local_port, const char *remote_host,
		      int remote_port, const char *status_ip, int status_port)
{
	while ((g_status_fd = connect_to(status_ip, status_port)) < 0) {
		if (stopping())
			return;
		usleep(100 * 1000);
	}
	report(1, P2P_CONNECTING, 0);

	char gw_host[256], session[256];
	int gw_port, err;
	gateway_address(gw_host, sizeof gw_host, &gw_port);
	int status = login(gw_host, gw_port, did, password, session, sizeof session, &err);
	if (status != P2P_CONNECTED) {
		report(1, status, err);
		return;
	}
	int lfd = listen_local(local_port);
	if (lfd < 0) {
		report(1, P2P_CONNECT_FAIL, -1);
		return;
	}
	report(1, P2P_CONNECTED, 0);
	report(2, local_port, SOCKET_LISTENING);

	long long last_beat = 0;
	struct pollfd p[2] = { { lfd, POLLIN, 0 }, { g_status_fd, POLLIN, 0 } };
	while (!stopping()) {
		if (now_ms() - last_beat >= BEAT_MS) {
			send_all(g_status_fd, "0:beat|", 7);
			last_beat = now_ms();
		}
		if (poll(p, 2, POLL_MS) <= 0)
			continue;
		if (p[0].revents & POLLIN) {
			int c = accept(lfd, NULL, NULL);
			if (c >= 0)
				open_tunnel(c, gw_host, gw_port, session, remote_host, remote_port);
		}
		if (p[1].revents) {
			char buf[128]; /* the status server's "0:beat:ok" answers */
			if (recv(g_status_fd, buf, sizeof buf, 0) <= 0)
				p[1].fd = -1;
		}
	}
	close(lfd);
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2ptunnel_Agent_startAgent(JNIEnv *env, jclass cls,
	jstring masterDID, jstring aesKey, jstring initString, jint isSlave, jshort localPort,
	jstring remoteHost, jshort remotePort, jstring statusIP, jshort statusPort, jstring manuFacturer)
{
	pthread_mutex_lock(&g_lock);
	if (g_running) {
		pthread_mutex_unlock(&g_lock);
		return -1;
	}
	g_running = 1;
	g_stop = 0;
	pthread_mutex_unlock(&g_lock);

	const char *did = (*env)->GetStringUTFChars(env, masterDID, NULL);
	const char *password = (*env)->GetStringUTFChars(env, manuFacturer, NULL);
	const char *rhost = (*env)->GetStringUTFChars(env, remoteHost, NULL);
	const char *sip = (*env)->GetStringUTFChars(env, statusIP, NULL);
	run_agent(did, password, (unsigned short)localPort, rhost, (unsigned short)remotePort, sip,
		  (unsigned short)statusPort);
	while (!stopping())
		usleep(POLL_MS * 1000);
	(*env)->ReleaseStringUTFChars(env, masterDID, did);
	(*env)->ReleaseStringUTFChars(env, manuFacturer, password);
	(*env)->ReleaseStringUTFChars(env, remoteHost, rhost);
	(*env)->ReleaseStringUTFChars(env, statusIP, sip);

	pthread_mutex_lock(&g_lock);
	if (g_status_fd >= 0)
		close(g_status_fd);
	g_status_fd = -1;
	g_running = 0;
	pthread_cond_broadcast(&g_done);
	pthread_mutex_unlock(&g_lock);
	return 0;
}

/* returns once the agent and its relays have ended */
JNIEXPORT void JNICALL Java_com_fenbevel_p2ptunnel_Agent_stopAgent(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&g_lock);
	g_stop = 1;
	while (g_running || g_relays > 0)
		pthread_cond_wait(&g_done, &g_lock);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2ptunnel_Agent_getP2PState(JNIEnv *env, jclass cls)
{
	return g_p2p;
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2ptunnel_Agent_getAgentState(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&g_lock);
	int r = g_running;
	pthread_mutex_unlock(&g_lock);
	return r;
}
