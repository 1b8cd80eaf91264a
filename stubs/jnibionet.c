/*
 * Stand-in for the native bionet library behind JBionet's natives, and for the network
 * application gateway (NAG) that it talks to; neither can be had here. The NAG is this process,
 * reached at the hostname "localhost": it holds at most one client and one HAB, keeps the nodes
 * that the HAB reports, sends the client what its subscriptions match, and hands the HAB the
 * set-resource requests of the client. Streams are real TCP sockets. The Maven build compiles it
 * into target/native/libjnibionet.so; all natives are static synchronized, so no call runs here
 * while another does.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

#include "com_pellano_bionet_JBionet.h"

#define HAB "Lcom/pellano/bionet/util/Hab;"
#define NODE "Lcom/pellano/bionet/util/Node;"
#define RESOURCE "Lcom/pellano/bionet/util/Resource;"
#define STRING "Ljava/lang/String;"
#define DATA_TYPE "Lcom/pellano/bionet/util/Resource$resourceDataType;"
#define FLAVOR "Lcom/pellano/bionet/util/Resource$resourceFlavor;"

/* Kinds of the messages sent to the client, each the index of its callback. */
enum { NEW_HAB, LOST_HAB, NEW_NODE, LOST_NODE, RESOURCE_VALUE, KINDS };

static const char *callback_sig[KINDS] = { "(" HAB ")V", "(" HAB ")V", "(" NODE ")V",
		"(" NODE ")V", "(" RESOURCE ")V" };

/* Getters that give the components of a name, in pattern order. */
static const char *getters[4] = { "getHabType", "getHabId", "getNodeId", "getResourceId" };

/*
 * A message: names of the hab type, hab id, node id and resource id, then data type, flavor,
 * value and time of a resource; for a new node, the client's copy of the node.
 */
struct msg {
	struct msg *next;
	int kind;
	char *s[8];
	jobject node;
};

/* A pattern split into its n components, which point into buf. */
struct pattern {
	char *buf;
	char *c[4];
	int n;
};

struct sub {
	struct sub *next;
	struct pattern p;
};

/* One end of the NAG: sent messages wait on the wire until read into the queue. */
struct side {
	char *id, *type, *host, *error;
	int connected;
	jclass cls;
	struct msg *wire, *queue;
};

static struct side client, hab;
static char *client_callbacks[KINDS], *hab_callback;
static struct sub *subs;
/* ArrayLists: the HAB's reported nodes, the client's cached habs and nodes */
static jobject hab_nodes, cache_habs, cache_nodes;
static int net_errno;

/**** JNI helpers ****/

/* Prints and clears what a call into Java threw. */
static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Calls an instance method, by the return type of its signature. */
static jvalue call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	va_list ap;
	jvalue v;
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);

	v.j = 0;
	va_start(ap, sig);
	switch (strchr(sig, ')')[1]) {
	case 'V': (*env)->CallVoidMethodV(env, o, m, ap); break;
	case 'I': v.i = (*env)->CallIntMethodV(env, o, m, ap); break;
	case 'Z': v.z = (*env)->CallBooleanMethodV(env, o, m, ap); break;
	default: v.l = (*env)->CallObjectMethodV(env, o, m, ap);
	}
	va_end(ap);
	check(env);
	(*env)->DeleteLocalRef(env, c);
	return v;
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
	va_list ap;
	jclass c = (*env)->FindClass(env, cls);
	jobject o;

	va_start(ap, sig);
	o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), ap);
	va_end(ap);
	check(env);
	(*env)->DeleteLocalRef(env, c);
	return o;
}

/* A Resource's enum, as the String its class method gives. */
static jobject enum_string(JNIEnv *env, jobject r, const char *getter, const char *method,
		const char *enum_sig)
{
	char sig[128];
	jclass c = (*env)->GetObjectClass(env, r);
	jobject e, s;

	snprintf(sig, sizeof sig, "()%s", enum_sig);
	e = call(env, r, getter, sig).l;
	snprintf(sig, sizeof sig, "(%s)" STRING, enum_sig);
	s = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, method, sig), e);
	check(env);
	(*env)->DeleteLocalRef(env, e);
	(*env)->DeleteLocalRef(env, c);
	return s;
}

/* A malloc'd copy of a Java string; "" for null. */
static char *cstr(JNIEnv *env, jobject s)
{
	const char *chars;
	char *result;

	if (!s)
		return strdup("");
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	result = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* A malloc'd copy of what a String getter of o gives. */
static char *get(JNIEnv *env, jobject o, const char *getter)
{
	jobject s = call(env, o, getter, "()" STRING).l;
	char *result = cstr(env, s);

	(*env)->DeleteLocalRef(env, s);
	return result;
}

static jobject resources(JNIEnv *env, jobject node)
{
	return call(env, node, "getResources", "()Ljava/util/ArrayList;").l;
}

static jobject new_list(JNIEnv *env)
{
	return new_object(env, "java/util/ArrayList", "()V");
}

static jint size(JNIEnv *env, jobject list)
{
	return call(env, list, "size", "()I").i;
}

static jobject at(JNIEnv *env, jobject list, jint i)
{
	return call(env, list, "get", "(I)Ljava/lang/Object;", i).l;
}

static void add(JNIEnv *env, jobject list, jobject o)
{
	call(env, list, "add", "(Ljava/lang/Object;)Z", o);
}

/* Prints a line through System.out, so that it takes its place among Java's output. */
static void print_line(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jstring s = jstr(env, line);

	call(env, out, "println", "(" STRING ")V", s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
}

/* Calls a static callback of a side's class, if one is named; what it throws is printed. */
static void callback(JNIEnv *env, jclass cls, const char *name, const char *sig, jobject a,
		jobject b)
{
	jmethodID m;

	if (!cls || !name)
		return;
	m = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (m)
		(*env)->CallStaticVoidMethod(env, cls, m, a, b);
	check(env);
}

/**** names and patterns ****/

/* The rule of JBionet.isValidNameComponentOrWildcard. */
static int valid_component(const char *s, int wildcard)
{
	if (wildcard && !strcmp(s, "*"))
		return 1;
	return *s && strspn(s, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-")
			== strlen(s);
}

/*
 * Splits "habType.habId", "habType.habId.nodeId" or "habType.habId.nodeId:resourceId", for n of
 * 2, 3 or 4, into its components; 0, or -1 when text isn't such a pattern.
 */
static int parse(const char *text, int n, struct pattern *p)
{
	char *s, *end;
	int i;

	p->n = n;
	p->buf = s = strdup(text);
	for (i = 0; i < n; i++) {
		p->c[i] = s;
		if (i < n - 1) {
			end = strchr(s, i < 2 ? '.' : ':');
			if (!end)
				break;
			*end = '\0';
			s = end + 1;
		}
		if (!valid_component(p->c[i], 1))
			break;
	}
	if (i < n) {
		free(p->buf);
		p->buf = NULL;
		return -1;
	}
	return 0;
}

/* The pattern that ids make, as a malloc'd string; the ids past n are left out. */
static char *join(JNIEnv *env, int n, jstring a, jstring b, jstring c, jstring d)
{
	jstring ids[4] = { a, b, c, d };
	char *result = strdup(""), *id, *next;
	int i;

	for (i = 0; i < n; i++) {
		id = cstr(env, ids[i]);
		if (asprintf(&next, "%s%s%s", result, i == 0 ? "" : i < 3 ? "." : ":", id) < 0)
			next = NULL;
		free(id);
		free(result);
		result = next;
	}
	return result;
}

static int component_matches(const char *pattern, const char *name)
{
	return !strcmp(pattern, "*") || !strcmp(pattern, name);
}

/* Whether the names that o's getters give for components from to to match pattern. */
static int matches(JNIEnv *env, jobject o, char **c, int from, int to)
{
	int result = 1;
	char *name;

	for (; result && from < to; from++) {
		name = get(env, o, getters[from]);
		result = component_matches(c[from], name);
		free(name);
	}
	return result;
}

/* Index of the first element of list whose names match, or -1. */
static jint find(JNIEnv *env, jobject list, char **c, int from, int to)
{
	jint i, n = size(env, list);
	jobject o;

	for (i = 0; i < n; i++) {
		o = at(env, list, i);
		if (matches(env, o, c, from, to)) {
			(*env)->DeleteLocalRef(env, o);
			return i;
		}
		(*env)->DeleteLocalRef(env, o);
	}
	return -1;
}

/* Whether a subscription of the client with n components matches the names. */
static int subscribed(int n, char **names)
{
	struct sub *sub;
	int i;

	for (sub = subs; sub; sub = sub->next) {
		for (i = 0; sub->p.n == n && i < n && component_matches(sub->p.c[i], names[i]); i++)
			;
		if (sub->p.n == n && i == n)
			return 1;
	}
	return 0;
}

/**** messages ****/

static int fail(struct side *side, const char *format, ...)
{
	va_list ap;

	free(side->error);
	va_start(ap, format);
	if (vasprintf(&side->error, format, ap) < 0)
		side->error = NULL;
	va_end(ap);
	return -1;
}

static void push(struct msg **queue, struct msg *m)
{
	while (*queue)
		queue = &(*queue)->next;
	*queue = m;
}

static struct msg *pop(struct msg **queue)
{
	struct msg *m = *queue;

	if (m)
		*queue = m->next;
	return m;
}

static void free_msg(JNIEnv *env, struct msg *m)
{
	int i;

	for (i = 0; i < 8; i++)
		free(m->s[i]);
	if (m->node)
		(*env)->DeleteGlobalRef(env, m->node);
	free(m);
}

/* Sends a message to a side, with copies of the names; the node becomes the message's. */
static void post(JNIEnv *env, struct side *to, int kind, char **s, int count, jobject node)
{
	struct msg *m = calloc(1, sizeof *m);
	int i;

	m->kind = kind;
	for (i = 0; i < count; i++)
		m->s[i] = s[i] ? strdup(s[i]) : NULL;
	if (node)
		m->node = (*env)->NewGlobalRef(env, node);
	push(&to->wire, m);
}

static void node_names(JNIEnv *env, jobject node, char **names)
{
	int i;

	for (i = 0; i < 3; i++)
		names[i] = get(env, node, getters[i]);
}

static void free_names(char **names, int n)
{
	while (n-- > 0)
		free(names[n]);
}

/* The client's copy of a node, built as from what the NAG sends: strings. */
static jobject copy_node(JNIEnv *env, jobject node)
{
	char *names[3], port[16];
	jobject copy, list, o, s[5];
	jint i, j, n;
	jclass c;

	node_names(env, node, names);
	copy = new_object(env, "com/pellano/bionet/util/Node", "(" STRING STRING STRING ")V",
			s[0] = jstr(env, names[0]), s[1] = jstr(env, names[1]), s[2] = jstr(env, names[2]));
	free_names(names, 3);
	for (i = 0; i < 3; i++)
		(*env)->DeleteLocalRef(env, s[i]);

	list = resources(env, node);
	for (i = 0, n = size(env, list); i < n; i++) {
		o = at(env, list, i);
		s[0] = enum_string(env, o, "getDataType", "dataTypeToString", DATA_TYPE);
		s[1] = enum_string(env, o, "getFlavor", "flavorToString", FLAVOR);
		s[2] = call(env, o, "getResourceId", "()" STRING).l;
		s[3] = call(env, o, "valueToString", "()" STRING).l;
		s[4] = call(env, o, "timeToString", "()" STRING).l;
		call(env, copy, "addResourceValueStrTimeStr", "(" STRING STRING STRING STRING STRING ")I",
				s[0], s[1], s[2], s[3], s[4]);
		for (j = 0; j < 5; j++)
			(*env)->DeleteLocalRef(env, s[j]);
		(*env)->DeleteLocalRef(env, o);
	}
	(*env)->DeleteLocalRef(env, list);

	list = call(env, node, "getStreams", "()Ljava/util/ArrayList;").l;
	for (i = 0, n = size(env, list); i < n; i++) {
		o = at(env, list, i);
		c = (*env)->GetObjectClass(env, o);
		s[0] = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "m_id", STRING));
		s[4] = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "m_direction",
				"Lcom/pellano/bionet/util/Stream$streamDirection;"));
		s[1] = call(env, s[4], "name", "()" STRING).l;
		s[2] = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "m_type", STRING));
		s[3] = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "m_host", STRING));
		snprintf(port, sizeof port, "%d",
				(*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "m_dataPort", "I")));
		(*env)->DeleteLocalRef(env, s[4]);
		s[4] = jstr(env, port);
		call(env, copy, "addStreamFromStrings", "(" STRING STRING STRING STRING STRING ")I",
				s[0], s[1], s[2], s[3], s[4]);
		for (j = 0; j < 5; j++)
			(*env)->DeleteLocalRef(env, s[j]);
		(*env)->DeleteLocalRef(env, c);
		(*env)->DeleteLocalRef(env, o);
	}
	(*env)->DeleteLocalRef(env, list);
	return copy;
}

/* Sends the value of a HAB's resource to the client, when a subscription matches it. */
static void send_resource(JNIEnv *env, char **node, jobject r)
{
	char *s[8];
	jobject js[4];
	int i;

	memcpy(s, node, 3 * sizeof *s);
	s[3] = get(env, r, "getResourceId");
	if (subscribed(4, s)) {
		js[0] = enum_string(env, r, "getDataType", "dataTypeToString", DATA_TYPE);
		js[1] = enum_string(env, r, "getFlavor", "flavorToString", FLAVOR);
		js[2] = call(env, r, "valueToString", "()" STRING).l;
		js[3] = call(env, r, "timeToString", "()" STRING).l;
		for (i = 0; i < 4; i++) {
			s[4 + i] = js[i] ? cstr(env, js[i]) : NULL;
			(*env)->DeleteLocalRef(env, js[i]);
		}
		post(env, &client, RESOURCE_VALUE, s, 8, NULL);
		for (i = 4; i < 8; i++)
			free(s[i]);
	}
	free(s[3]);
}

/* Sends a HAB's node to the client: the node, and the values of its resources (all, or the dirty
 * ones), as subscriptions match them. */
static void send_node(JNIEnv *env, jobject node, int new_node, int dirty_only)
{
	char *names[3];
	jobject copy, list, r;
	jint i, n;
	jclass c;

	node_names(env, node, names);
	if (new_node && subscribed(3, names)) {
		copy = copy_node(env, node);
		post(env, &client, NEW_NODE, names, 3, copy);
		(*env)->DeleteLocalRef(env, copy);
	}
	list = resources(env, node);
	for (i = 0, n = size(env, list); i < n; i++) {
		r = at(env, list, i);
		c = (*env)->GetObjectClass(env, r);
		if (!dirty_only || (*env)->GetIntField(env, r, (*env)->GetFieldID(env, c, "m_dirty", "I")))
			send_resource(env, names, r);
		(*env)->DeleteLocalRef(env, c);
		(*env)->DeleteLocalRef(env, r);
	}
	(*env)->DeleteLocalRef(env, list);
	free_names(names, 3);
}

static void send_lost_node(JNIEnv *env, jobject node)
{
	char *names[3];

	node_names(env, node, names);
	if (subscribed(3, names))
		post(env, &client, LOST_NODE, names, 3, NULL);
	free_names(names, 3);
}

/* The client's cached node of these names, which is made, with its hab, when missing. */
static jobject cached(JNIEnv *env, char **s, int kind)
{
	jobject list = kind == NEW_HAB ? cache_habs : cache_nodes, o, js[3];
	jint i = find(env, list, s, 0, kind == NEW_HAB ? 2 : 3);

	if (i >= 0)
		return at(env, list, i);
	if (kind != NEW_HAB)
		(*env)->DeleteLocalRef(env, cached(env, s, NEW_HAB));
	for (i = 0; i < 3; i++)
		js[i] = jstr(env, s[i]);
	o = kind == NEW_HAB
		? new_object(env, "com/pellano/bionet/util/Hab", "(" STRING STRING ")V", js[0], js[1])
		: new_object(env, "com/pellano/bionet/util/Node", "(" STRING STRING STRING ")V", js[0],
				js[1], js[2]);
	for (i = 0; i < 3; i++)
		(*env)->DeleteLocalRef(env, js[i]);
	add(env, list, o);
	return o;
}

/* Takes what is cached under these names out of list, and gives it. */
static jobject uncache(JNIEnv *env, jobject list, char **s, int n)
{
	jint i = find(env, list, s, 0, n);

	return i < 0 ? NULL : call(env, list, "remove", "(I)Ljava/lang/Object;", i).l;
}

/* Updates the client's cache with a message, then calls the client's callback. */
static void client_handle(JNIEnv *env, struct msg *m)
{
	jobject o = NULL, old;
	jstring js[2];

	(*env)->PushLocalFrame(env, 32);
	switch (m->kind) {
	case NEW_HAB:
		o = cached(env, m->s, NEW_HAB);
		break;
	case LOST_HAB:
		while ((old = uncache(env, cache_nodes, m->s, 2)))
			(*env)->DeleteLocalRef(env, old);
		o = uncache(env, cache_habs, m->s, 2);
		if (!o)
			o = new_object(env, "com/pellano/bionet/util/Hab", "(" STRING STRING ")V",
					js[0] = jstr(env, m->s[0]), js[1] = jstr(env, m->s[1]));
		break;
	case NEW_NODE:
		(*env)->DeleteLocalRef(env, cached(env, m->s, NEW_HAB));
		if ((old = uncache(env, cache_nodes, m->s, 3)))
			(*env)->DeleteLocalRef(env, old);
		add(env, cache_nodes, m->node);
		o = (*env)->NewLocalRef(env, m->node);
		break;
	case LOST_NODE:
		o = uncache(env, cache_nodes, m->s, 3);
		if (!o)
			o = new_object(env, "com/pellano/bionet/util/Node", "(" STRING STRING STRING ")V",
					jstr(env, m->s[0]), jstr(env, m->s[1]), jstr(env, m->s[2]));
		break;
	case RESOURCE_VALUE:
		old = cached(env, m->s, NEW_NODE);
		js[0] = jstr(env, m->s[3]);
		o = call(env, old, "getResourceById", "(" STRING ")" RESOURCE, js[0]).l;
		js[1] = jstr(env, m->s[6]);
		if (o) {
			call(env, o, "valueFromString", "(" STRING ")I", js[1]);
			call(env, o, "timeFromString", "(" STRING ")I", (*env)->NewStringUTF(env, m->s[7]));
		} else {
			call(env, old, "addResourceValueStrTimeStr", "(" STRING STRING STRING STRING STRING ")I",
					jstr(env, m->s[4]), jstr(env, m->s[5]), js[0], js[1], jstr(env, m->s[7]));
			o = call(env, old, "getResourceById", "(" STRING ")" RESOURCE, js[0]).l;
		}
		break;
	}
	callback(env, client.cls, client_callbacks[m->kind], callback_sig[m->kind], o, NULL);
	(*env)->PopLocalFrame(env, NULL);
	free_msg(env, m);
}

/* Hands a set-resource request to the HAB's callback, with the HAB's own resource. */
static void hab_handle(JNIEnv *env, struct msg *m)
{
	char *c[3] = { NULL, NULL, m->s[2] };
	jint i;
	jobject node, r = NULL;

	(*env)->PushLocalFrame(env, 16);
	i = find(env, hab_nodes, c, 2, 3);
	if (i >= 0) {
		node = at(env, hab_nodes, i);
		r = call(env, node, "getResourceById", "(" STRING ")" RESOURCE, jstr(env, m->s[3])).l;
	}
	if (r)
		callback(env, hab.cls, hab_callback, "(" RESOURCE STRING ")V", r, jstr(env, m->s[6]));
	(*env)->PopLocalFrame(env, NULL);
	free_msg(env, m);
}

static void read_messages(struct side *side)
{
	push(&side->queue, side->wire);
	side->wire = NULL;
}

static void handle_messages(JNIEnv *env, struct side *side)
{
	struct msg *m;

	while ((m = pop(&side->queue)))
		(side == &client ? client_handle : hab_handle)(env, m);
}

/**** sides ****/

static void set_string(JNIEnv *env, char **field, jstring s)
{
	free(*field);
	*field = cstr(env, s);
}

static jint set_name(JNIEnv *env, struct side *side, char **field, jstring name, const char *what)
{
	char *s = cstr(env, name);

	if (!valid_component(s, 0)) {
		fail(side, "invalid %s: %s", what, s);
		free(s);
		return -1;
	}
	free(*field);
	*field = s;
	return 0;
}

static jint connect_side(JNIEnv *env, struct side *side, jstring class_name)
{
	char *name;

	if (!client.host) {
		client.host = strdup("localhost");
		hab.host = strdup("localhost");
		hab_nodes = (*env)->NewGlobalRef(env, new_list(env));
		cache_habs = (*env)->NewGlobalRef(env, new_list(env));
		cache_nodes = (*env)->NewGlobalRef(env, new_list(env));
	}
	if (strcmp(side->host, "localhost"))
		return fail(side, "can't reach a NAG at %s", side->host);
	name = cstr(env, class_name);
	if (side->cls)
		(*env)->DeleteGlobalRef(env, side->cls);
	side->cls = (*env)->FindClass(env, name);
	if (!side->cls) {
		(*env)->ExceptionClear(env);
		fail(side, "no class %s", name);
		free(name);
		return -1;
	}
	side->cls = (*env)->NewGlobalRef(env, side->cls);
	free(name);
	side->connected = 1;
	return 0;
}

/* What a pattern of the client is used for; it may take over p's buffer. */
typedef jint (*pattern_job)(JNIEnv *env, struct pattern *p, jstring value);

/* Runs job on the client's pattern text, which it frees; -1 when the client isn't connected or the
 * pattern is bad. */
static jint on_pattern(JNIEnv *env, char *text, int n, pattern_job job, jstring value)
{
	struct pattern p;
	jint result;

	if (!client.connected)
		result = fail(&client, "not connected to the NAG");
	else if (parse(text, n, &p))
		result = fail(&client, "bad name pattern: %s", text);
	else {
		result = job(env, &p, value);
		free(p.buf);
	}
	free(text);
	return result;
}

/* Keeps a subscription, and sends at once what the HAB has that matches it. */
static jint subscribe(JNIEnv *env, struct pattern *p, jstring value)
{
	struct sub *sub = calloc(1, sizeof *sub);
	char *names[3] = { hab.type, hab.id };
	jint i, j;
	jobject node, copy, list, r;

	sub->p = *p;
	p->buf = NULL;
	sub->next = subs;
	subs = sub;
	if (!hab.connected)
		return 0;
	if (p->n == 2 && component_matches(p->c[0], hab.type) && component_matches(p->c[1], hab.id))
		post(env, &client, NEW_HAB, names, 2, NULL);
	for (i = 0; p->n > 2 && i < size(env, hab_nodes); i++) {
		node = at(env, hab_nodes, i);
		if (matches(env, node, p->c, 0, 3)) {
			node_names(env, node, names);
			if (p->n == 3) {
				copy = copy_node(env, node);
				post(env, &client, NEW_NODE, names, 3, copy);
				(*env)->DeleteLocalRef(env, copy);
			} else {
				list = resources(env, node);
				for (j = 0; j < size(env, list); j++) {
					r = at(env, list, j);
					if (matches(env, r, p->c, 3, 4))
						send_resource(env, names, r);
					(*env)->DeleteLocalRef(env, r);
				}
				(*env)->DeleteLocalRef(env, list);
			}
			free_names(names, 3);
		}
		(*env)->DeleteLocalRef(env, node);
	}
	return 0;
}

/* Sends the HAB a set-resource message for every matching resource that it holds. */
static jint set_resource(JNIEnv *env, struct pattern *p, jstring value)
{
	char *s[8] = { NULL };
	jint i, j, n;
	jobject node, list, r;

	s[6] = cstr(env, value);
	for (i = 0, n = hab.connected ? size(env, hab_nodes) : 0; i < n; i++) {
		node = at(env, hab_nodes, i);
		list = resources(env, node);
		for (j = 0; matches(env, node, p->c, 0, 3) && j < size(env, list); j++) {
			r = at(env, list, j);
			if (matches(env, r, p->c, 3, 4)) {
				node_names(env, node, s);
				s[3] = get(env, r, "getResourceId");
				post(env, &hab, 0, s, 7, NULL);
				free_names(s, 4);
			}
			(*env)->DeleteLocalRef(env, r);
		}
		(*env)->DeleteLocalRef(env, list);
		(*env)->DeleteLocalRef(env, node);
	}
	free(s[6]);
	return 0;
}

/* The client's cached habs (n of 2) or nodes that match the text: a list, or the first (null when
 * none); null when the text isn't a pattern. */
static jobject query(JNIEnv *env, char *text, int n, int first)
{
	struct pattern p;
	jobject list = n == 2 ? cache_habs : cache_nodes, result = NULL, o;
	jint i;

	if (parse(text, n, &p))
		fail(&client, "bad name pattern: %s", text);
	else if (list) {
		result = first ? NULL : new_list(env);
		for (i = 0; i < size(env, list) && !(first && result); i++) {
			o = at(env, list, i);
			if (matches(env, o, p.c, 0, n)) {
				if (first)
					result = (*env)->NewLocalRef(env, o);
				else
					add(env, result, o);
			}
			(*env)->DeleteLocalRef(env, o);
		}
		free(p.buf);
	} else if (!first)
		result = new_list(env);
	free(text);
	return result;
}

/* A resource or stream of the client's cached node, by its id. */
static jobject lookup_in_node(JNIEnv *env, char *text, const char *method, const char *sig, jstring id)
{
	jobject node = query(env, text, 3, 1);

	return node ? call(env, node, method, sig, id).l : NULL;
}

static jint net_fail(void)
{
	net_errno = errno;
	return -1;
}

/**** client natives ****/

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1set_1nag_1hostname(JNIEnv *env,
		jclass c, jstring hostname)
{
	set_string(env, &client.host, hostname);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1set_1id(JNIEnv *env, jclass c,
		jstring id)
{
	return set_name(env, &client, &client.id, id, "client id");
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1connect_1to_1nag(JNIEnv *env,
		jclass c, jstring class_name)
{
	return connect_side(env, &client, class_name) == 0;
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1is_1connected(JNIEnv *env, jclass c)
{
	return client.connected;
}

JNIEXPORT jstring JNICALL Java_com_pellano_bionet_JBionet_bionet_1get_1nag_1error(JNIEnv *env,
		jclass c)
{
	return jstr(env, client.error);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1cache_1lookup_1hab(JNIEnv *env,
		jclass c, jstring hab_type, jstring hab_id)
{
	return query(env, join(env, 2, hab_type, hab_id, NULL, NULL), 2, 1);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1cache_1lookup_1node(JNIEnv *env,
		jclass c, jstring hab_type, jstring hab_id, jstring node_id)
{
	return query(env, join(env, 3, hab_type, hab_id, node_id, NULL), 3, 1);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1cache_1lookup_1resource(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id, jstring node_id, jstring id)
{
	return lookup_in_node(env, join(env, 3, hab_type, hab_id, node_id, NULL), "getResourceById",
			"(" STRING ")" RESOURCE, id);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1cache_1lookup_1stream(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id, jstring node_id, jstring id)
{
	return lookup_in_node(env, join(env, 3, hab_type, hab_id, node_id, NULL), "getStreamById",
			"(" STRING ")Lcom/pellano/bionet/util/Stream;", id);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1subscribe_1hab_1list_1by_1name_1pattern(
		JNIEnv *env, jclass c, jstring pattern)
{
	return on_pattern(env, cstr(env, pattern), 2, subscribe, NULL);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1subscribe_1hab_1list_1by_1habtype_1habid(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id)
{
	return on_pattern(env, join(env, 2, hab_type, hab_id, NULL, NULL), 2, subscribe, NULL);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1subscribe_1node_1list_1by_1name_1pattern(
		JNIEnv *env, jclass c, jstring pattern)
{
	return on_pattern(env, cstr(env, pattern), 3, subscribe, NULL);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1subscribe_1node_1list_1by_1habtype_1habid_1nodeid(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id, jstring node_id)
{
	return on_pattern(env, join(env, 3, hab_type, hab_id, node_id, NULL), 3, subscribe, NULL);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1subscribe_1resource_1by_1name_1pattern(
		JNIEnv *env, jclass c, jstring pattern)
{
	return on_pattern(env, cstr(env, pattern), 4, subscribe, NULL);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1subscribe_1resource_1by_1habtype_1habid_1nodeid_1resourceid(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id, jstring node_id, jstring id)
{
	return on_pattern(env, join(env, 4, hab_type, hab_id, node_id, id), 4, subscribe, NULL);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1read_1from_1nag(JNIEnv *env,
		jclass c)
{
	read_messages(&client);
	handle_messages(env, &client);
}

/* 1 when no read message waits to be handled, 0 when one does. */
JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1nag_1message_1queue_1is_1empty(
		JNIEnv *env, jclass c)
{
	return client.queue == NULL;
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1read_1from_1nag_1but_1dont_1handle_1messages(
		JNIEnv *env, jclass c)
{
	read_messages(&client);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1handle_1one_1queued_1nag_1message(
		JNIEnv *env, jclass c)
{
	struct msg *m = pop(&client.queue);

	if (m)
		client_handle(env, m);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1handle_1queued_1nag_1messages(
		JNIEnv *env, jclass c)
{
	handle_messages(env, &client);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1list_1nodes_1by_1name_1pattern(
		JNIEnv *env, jclass c, jstring pattern)
{
	return query(env, cstr(env, pattern), 3, 0);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1list_1nodes_1by_1habtype_1habid_1nodeid(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id, jstring node_id)
{
	return query(env, join(env, 3, hab_type, hab_id, node_id, NULL), 3, 0);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1list_1all_1nodes(JNIEnv *env,
		jclass c)
{
	return query(env, strdup("*.*.*"), 3, 0);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1list_1habs_1by_1name_1pattern(
		JNIEnv *env, jclass c, jstring pattern)
{
	return query(env, cstr(env, pattern), 2, 0);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1list_1habs_1by_1type_1and_1id(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id)
{
	return query(env, join(env, 2, hab_type, hab_id, NULL, NULL), 2, 0);
}

JNIEXPORT jobject JNICALL Java_com_pellano_bionet_JBionet_bionet_1list_1all_1habs(JNIEnv *env,
		jclass c)
{
	return query(env, strdup("*.*"), 2, 0);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1set_1resource(JNIEnv *env, jclass c,
		jobject resource, jstring value)
{
	jstring ids[4];
	char *text;
	int i;

	for (i = 0; i < 4; i++)
		ids[i] = call(env, resource, getters[i], "()" STRING).l;
	text = join(env, 4, ids[0], ids[1], ids[2], ids[3]);
	return on_pattern(env, text, 4, set_resource, value);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1set_1resource_1by_1habtype_1habid_1nodeid_1resourceid(
		JNIEnv *env, jclass c, jstring hab_type, jstring hab_id, jstring node_id, jstring id,
		jstring value)
{
	return on_pattern(env, join(env, 4, hab_type, hab_id, node_id, id), 4, set_resource, value);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1set_1resource_1by_1name_1pattern(
		JNIEnv *env, jclass c, jstring pattern, jstring value)
{
	return on_pattern(env, cstr(env, pattern), 4, set_resource, value);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1register_1callback_1new_1hab(
		JNIEnv *env, jclass c, jstring name)
{
	set_string(env, &client_callbacks[NEW_HAB], name);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1register_1callback_1lost_1hab(
		JNIEnv *env, jclass c, jstring name)
{
	set_string(env, &client_callbacks[LOST_HAB], name);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1register_1callback_1new_1node(
		JNIEnv *env, jclass c, jstring name)
{
	set_string(env, &client_callbacks[NEW_NODE], name);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1register_1callback_1lost_1node(
		JNIEnv *env, jclass c, jstring name)
{
	set_string(env, &client_callbacks[LOST_NODE], name);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1register_1callback_1resource_1value(
		JNIEnv *env, jclass c, jstring name)
{
	set_string(env, &client_callbacks[RESOURCE_VALUE], name);
}

/**** HAB natives ****/

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1set_1type(JNIEnv *env, jclass c,
		jstring type)
{
	return set_name(env, &hab, &hab.type, type, "HAB type");
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1set_1id(JNIEnv *env, jclass c,
		jstring id)
{
	return set_name(env, &hab, &hab.id, id, "HAB id");
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_hab_1set_1nag_1hostname(JNIEnv *env,
		jclass c, jstring hostname)
{
	set_string(env, &hab.host, hostname);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1connect_1to_1nag(JNIEnv *env, jclass c,
		jstring class_name)
{
	char *names[2] = { hab.type, hab.id };

	if (!hab.type || !hab.id)
		return fail(&hab, "the HAB type and id must be set before connecting");
	if (connect_side(env, &hab, class_name))
		return -1;
	if (subscribed(2, names))
		post(env, &client, NEW_HAB, names, 2, NULL);
	return 0;
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_hab_1disconnect_1from_1nag(JNIEnv *env,
		jclass c)
{
	char *names[2] = { hab.type, hab.id };
	jobject node;
	struct msg *m;

	if (!hab.connected)
		return;
	hab.connected = 0;
	while (size(env, hab_nodes) > 0) {
		node = call(env, hab_nodes, "remove", "(I)Ljava/lang/Object;", 0).l;
		send_lost_node(env, node);
		(*env)->DeleteLocalRef(env, node);
	}
	if (subscribed(2, names))
		post(env, &client, LOST_HAB, names, 2, NULL);
	read_messages(&hab);
	while ((m = pop(&hab.queue)))
		free_msg(env, m);
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1is_1connected(JNIEnv *env, jclass c)
{
	return hab.connected;
}

JNIEXPORT jstring JNICALL Java_com_pellano_bionet_JBionet_hab_1get_1nag_1error(JNIEnv *env,
		jclass c)
{
	return jstr(env, hab.error);
}

/* Keeps the node, in place of one of the same id, and reports it with all its values. */
JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1report_1new_1node(JNIEnv *env,
		jclass c, jobject node)
{
	char *names[3];
	jint i;

	if (!hab.connected)
		return fail(&hab, "not connected to the NAG");
	node_names(env, node, names);
	i = find(env, hab_nodes, names, 2, 3);
	free_names(names, 3);
	if (i >= 0)
		(*env)->DeleteLocalRef(env, call(env, hab_nodes, "remove", "(I)Ljava/lang/Object;", i).l);
	add(env, hab_nodes, node);
	send_node(env, node, 1, 0);
	call(env, node, "resetDirty", "()V");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1report_1resource_1update(JNIEnv *env,
		jclass c, jobject node)
{
	if (!hab.connected)
		return fail(&hab, "not connected to the NAG");
	send_node(env, node, 0, 1);
	call(env, node, "resetDirty", "()V");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_hab_1report_1lost_1node(JNIEnv *env,
		jclass c, jstring node_id)
{
	char *id = cstr(env, node_id), *names[3] = { NULL, NULL, id };
	jint i = hab.connected ? find(env, hab_nodes, names, 2, 3) : -1;
	jobject node;

	if (!hab.connected)
		fail(&hab, "not connected to the NAG");
	else if (i < 0)
		fail(&hab, "no node %s", id);
	free(id);
	if (i < 0)
		return -1;
	node = call(env, hab_nodes, "remove", "(I)Ljava/lang/Object;", i).l;
	send_lost_node(env, node);
	(*env)->DeleteLocalRef(env, node);
	return 0;
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_hab_1read_1from_1nag(JNIEnv *env, jclass c)
{
	read_messages(&hab);
	handle_messages(env, &hab);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_hab_1handle_1queued_1nag_1messages(
		JNIEnv *env, jclass c)
{
	handle_messages(env, &hab);
}

JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_hab_1register_1callback_1set_1resource(
		JNIEnv *env, jclass c, jstring name)
{
	set_string(env, &hab_callback, name);
}

/**** streams and logging ****/

JNIEXPORT jstring JNICALL Java_com_pellano_bionet_JBionet_bionet_1get_1network_1error_1string(
		JNIEnv *env, jclass c)
{
	return jstr(env, strerror(net_errno));
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1get_1network_1error(JNIEnv *env,
		jclass c)
{
	return net_errno;
}

/* Prints the message when its glib level is at most the context's limit, or with no context. */
JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_bionet_1glib_1log_1handler(JNIEnv *env,
		jclass c, jstring domain, jint level, jstring message, jobject context)
{
	static const char *names[] = { "ERROR", "CRITICAL", "WARNING", "Message", "INFO", "DEBUG" };
	jint severity = level & ~3, i; /* without glib's recursion and fatal flags */
	char *d, *text, *line;
	jclass lc;

	if (context) {
		lc = (*env)->GetObjectClass(env, context);
		i = (*env)->GetIntField(env, context, (*env)->GetFieldID(env, lc, "m_logLimit", "I"));
		(*env)->DeleteLocalRef(env, lc);
		if (severity > i)
			return;
	}
	for (i = 0; i < 5 && severity > (4 << i); i++)
		;
	d = cstr(env, domain);
	text = cstr(env, message);
	if (asprintf(&line, "%s%s%s: %s", d, *d ? "-" : "", names[i], text) >= 0) {
		print_line(env, line);
		free(line);
	}
	free(d);
	free(text);
}

/* Prints the first count bytes of data in hex, 16 to a line after their offset. */
JNIEXPORT void JNICALL Java_com_pellano_bionet_JBionet_log_1hexdump(JNIEnv *env, jclass c,
		jstring domain, jint level, jstring data, jint count)
{
	char *d = cstr(env, domain), *bytes = cstr(env, data), line[128];
	int n = strlen(bytes), i, len;

	if (count < n)
		n = count;
	for (i = 0; i < n; i += 16) {
		len = snprintf(line, sizeof line, "%s: %08x ", d, i);
		for (int j = i; j < n && j < i + 16 && len < (int) sizeof line - 3; j++)
			len += snprintf(line + len, sizeof line - len, " %02x", (unsigned char) bytes[j]);
		print_line(env, line);
	}
	free(d);
	free(bytes);
}

static jint data_port(JNIEnv *env, jobject stream)
{
	jclass c = (*env)->GetObjectClass(env, stream);
	jint port = (*env)->GetIntField(env, stream, (*env)->GetFieldID(env, c, "m_dataPort", "I"));

	(*env)->DeleteLocalRef(env, c);
	return port;
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1stream_1listen(JNIEnv *env,
		jclass c, jobject stream)
{
	struct sockaddr_in address = { 0 };
	int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;

	if (fd < 0)
		return net_fail();
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	address.sin_family = AF_INET;
	address.sin_port = htons(data_port(env, stream));
	address.sin_addr.s_addr = htonl(INADDR_ANY);
	if (bind(fd, (struct sockaddr *) &address, sizeof address) < 0 || listen(fd, 5) < 0) {
		net_fail();
		close(fd);
		fd = -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1stream_1accept(JNIEnv *env,
		jclass c, jobject stream, jint listening_socket)
{
	int fd = accept(listening_socket, NULL, NULL);

	return fd < 0 ? net_fail() : fd;
}

/* A host that can't be resolved gives EHOSTUNREACH. */
JNIEXPORT jint JNICALL Java_com_pellano_bionet_JBionet_bionet_1stream_1connect(JNIEnv *env,
		jclass c, jobject stream)
{
	struct addrinfo hints = { 0 }, *found, *a;
	jclass sc = (*env)->GetObjectClass(env, stream);
	char *host, port[16];
	int fd = -1, error = EHOSTUNREACH;

	host = cstr(env, (*env)->GetObjectField(env, stream,
			(*env)->GetFieldID(env, sc, "m_host", STRING)));
	(*env)->DeleteLocalRef(env, sc);
	snprintf(port, sizeof port, "%d", data_port(env, stream));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &found) == 0) {
		for (a = found; a && fd < 0; a = a->ai_next) {
			fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
			if (fd < 0 || connect(fd, a->ai_addr, a->ai_addrlen) < 0) {
				error = errno;
				if (fd >= 0)
					close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(found);
	}
	free(host);
	if (fd < 0)
		net_errno = error;
	return fd;
}
