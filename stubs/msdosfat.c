/*
 * A stand-in for the native USB FAT libraries (usbctrl, msdosfs2, msdosfs, FSItemLib) and for the
 * USB stick behind them: one stick with one FAT volume, whose files are the ordinary folder named
 * by the Java system property usb.dir (-Dusb.dir=...). Only the ntv_MSDosFat_* functions that
 * MSDosFatLibJniBridge calls are here; each does the real work on that folder and reports
 * failures through err[0] (an errno value, or 4000 when there is no volume).
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/vfs.h>
#include <unistd.h>

#define NO_VOLUME 4000

#define PKG "jp/wellavio/io_explorer/usb/"
#define FN(name) JNICALL Java_jp_wellavio_io_1explorer_usb_MSDosFatLibJniBridge_ntv_1MSDosFat_1##name

struct volume {
	int readonly;
	int mounted;
	char root[PATH_MAX];
};

static void set_err(JNIEnv *env, jlongArray err, int e)
{
	jlong v = e;
	if (err != NULL && (*env)->GetArrayLength(env, err) > 0)
		(*env)->SetLongArrayRegion(env, err, 0, 1, &v);
}

/* The host path of a volume path ("/" is the root, "/a/b" below it); 0 or an error code. */
static int host_path(JNIEnv *env, jlong handle, jstring path, char *out)
{
	struct volume *v = (struct volume *)(intptr_t)handle;
	const char *p;
	int e = 0;

	if (v == NULL || !v->mounted)
		return NO_VOLUME;
	if (path == NULL)
		return EINVAL;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return ENOMEM;
	if (strcmp(p, "..") == 0 || strncmp(p, "../", 3) == 0 || strstr(p, "/../") != NULL
			|| (strlen(p) >= 3 && strcmp(p + strlen(p) - 3, "/..") == 0))
		e = EINVAL;	/* stay inside the volume */
	else if (snprintf(out, PATH_MAX, "%s%s%s", v->root, p[0] == '/' ? "" : "/", p) >= PATH_MAX)
		e = ENAMETOOLONG;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return e;
}

static int writable(jlong handle)
{
	return ((struct volume *)(intptr_t)handle)->readonly ? EROFS : 0;
}

static jobject new_item(JNIEnv *env, const char *cls)
{
	char name[128];
	jclass c;
	jobject o;

	snprintf(name, sizeof name, PKG "%s", cls);
	c = (*env)->FindClass(env, name);
	if (c == NULL)
		return NULL;
	o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, c);
	return o;
}

static void put_long(JNIEnv *env, jobject o, const char *field, jlong value)
{
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, field, "J"), value);
	(*env)->DeleteLocalRef(env, c);
}

static void put_int(JNIEnv *env, jobject o, const char *field, jint value)
{
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, field, "I"), value);
	(*env)->DeleteLocalRef(env, c);
}

static void put_bool(JNIEnv *env, jobject o, const char *field, int value)
{
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, c, field, "Z"), value ? JNI_TRUE : JNI_FALSE);
	(*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jlong FN(init)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jlong FN(exit)(JNIEnv *env, jclass cls)
{
	return 0;
}

/* fd, interface and endpoints name the USB device; the stand-in has only the one stick. */
JNIEXPORT jlong FN(create)(JNIEnv *env, jclass cls, jlong fd, jlong interfaceNo, jlong epIn,
		jlong epOut, jlong flag, jlongArray err)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "usb.dir");
	jstring dir = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
	struct volume *v = NULL;
	struct stat st;

	if ((*env)->ExceptionCheck(env))
		return 0;
	if (dir != NULL) {
		const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
		v = calloc(1, sizeof *v);
		if (d == NULL || v == NULL || realpath(d, v->root) == NULL
				|| stat(v->root, &st) != 0 || !S_ISDIR(st.st_mode)) {
			free(v);
			v = NULL;
		}
		if (d != NULL)
			(*env)->ReleaseStringUTFChars(env, dir, d);
	}
	if (v == NULL) {
		set_err(env, err, NO_VOLUME);
		return 0;
	}
	v->readonly = (flag & 1) != 0;
	set_err(env, err, 0);
	return (jlong)(intptr_t)v;
}

JNIEXPORT jlong FN(delete)(JNIEnv *env, jclass cls, jlong handle)
{
	if (handle == 0)
		return NO_VOLUME;
	free((struct volume *)(intptr_t)handle);
	return 0;
}

JNIEXPORT jlong FN(getPartitionCount)(JNIEnv *env, jclass cls, jlong handle, jlongArray err)
{
	set_err(env, err, handle == 0 ? NO_VOLUME : 0);
	return handle == 0 ? 0 : 1;
}

/* 0 when mounted, otherwise an error code. */
JNIEXPORT jlong FN(mount)(JNIEnv *env, jclass cls, jlong handle)
{
	struct volume *v = (struct volume *)(intptr_t)handle;
	struct stat st;

	if (v == NULL || stat(v->root, &st) != 0 || !S_ISDIR(st.st_mode))
		return NO_VOLUME;
	v->mounted = 1;
	return 0;
}

JNIEXPORT jlong FN(unmount)(JNIEnv *env, jclass cls, jlong handle)
{
	if (handle == 0)
		return NO_VOLUME;
	((struct volume *)(intptr_t)handle)->mounted = 0;
	return 0;
}

JNIEXPORT jobjectArray FN(getChildren2)(JNIEnv *env, jclass cls, jlong handle, jstring path, jlongArray err)
{
	char dir[PATH_MAX];
	jobjectArray list = NULL;
	jclass itemClass;
	struct dirent *de;
	struct stat st;
	DIR *d = NULL;
	int e, n = 0, i = 0;

	e = host_path(env, handle, path, dir);
	if (e == 0 && (d = opendir(dir)) == NULL)
		e = errno;
	if (e != 0) {
		set_err(env, err, e);
		return NULL;
	}
	while ((de = readdir(d)) != NULL)
		if (strcmp(de->d_name, ".") != 0 && strcmp(de->d_name, "..") != 0)
			n++;
	rewinddir(d);
	itemClass = (*env)->FindClass(env, PKG "JNIFSChildItem");
	if (itemClass != NULL)
		list = (*env)->NewObjectArray(env, n, itemClass, NULL);
	while (list != NULL && i < n && (de = readdir(d)) != NULL) {
		jobject item;
		jstring name;

		if (strcmp(de->d_name, ".") == 0 || strcmp(de->d_name, "..") == 0)
			continue;
		item = new_item(env, "JNIFSChildItem");
		name = (*env)->NewStringUTF(env, de->d_name);
		if (item == NULL || name == NULL) {
			list = NULL;
			break;
		}
		(*env)->SetObjectField(env, item, (*env)->GetFieldID(env, itemClass, "name", "Ljava/lang/String;"), name);
		put_bool(env, item, "isDir", fstatat(dirfd(d), de->d_name, &st, 0) == 0 && S_ISDIR(st.st_mode));
		(*env)->SetObjectArrayElement(env, list, i++, item);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, item);
	}
	closedir(d);
	set_err(env, err, list == NULL ? ENOMEM : 0);
	return list;
}

JNIEXPORT jobject FN(getStat)(JNIEnv *env, jclass cls, jlong handle, jstring path, jlongArray err)
{
	char p[PATH_MAX];
	struct stat st;
	jobject item = NULL;
	int e = host_path(env, handle, path, p);

	if (e == 0 && stat(p, &st) != 0)
		e = errno;
	if (e == 0 && (item = new_item(env, "JNIFSStatItem")) == NULL)
		e = ENOMEM;
	if (e == 0) {
		put_long(env, item, "length", S_ISDIR(st.st_mode) ? 0 : (jlong)st.st_size);
		put_long(env, item, "lastModified", (jlong)st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000);
		put_bool(env, item, "canRead", access(p, R_OK) == 0);
		put_bool(env, item, "canWrite", writable(handle) == 0 && access(p, W_OK) == 0);
		put_long(env, item, "mode", st.st_mode);
	}
	set_err(env, err, e);
	return item;
}

/* Block counts are in units of f_bsize (the fragment size statvfs counts in). */
JNIEXPORT jobject FN(getStatFS)(JNIEnv *env, jclass cls, jlong handle, jlong partition, jlongArray err)
{
	struct volume *v = (struct volume *)(intptr_t)handle;
	struct statvfs sv;
	struct statfs sf;
	jobject item = NULL;
	int e = 0;

	if (v == NULL || !v->mounted)
		e = NO_VOLUME;
	else if (partition != 0)
		e = EINVAL;
	else if (statvfs(v->root, &sv) != 0 || statfs(v->root, &sf) != 0)
		e = errno;
	else if ((item = new_item(env, "JNIFSStatFSItem")) == NULL)
		e = ENOMEM;
	if (e == 0) {
		put_long(env, item, "f_blocks", sv.f_blocks);
		put_long(env, item, "f_bfree", sv.f_bfree);
		put_int(env, item, "f_bsize", sv.f_frsize);
		put_long(env, item, "f_bavail", sv.f_bavail);
		put_long(env, item, "f_files", sv.f_files);
		put_long(env, item, "f_ffree", sv.f_ffree);
		put_int(env, item, "f_type", sf.f_type);
		put_int(env, item, "f_namelen", sv.f_namemax);
	}
	set_err(env, err, e);
	return item;
}

/*
 * flag: 1 read, 2 write, 4 create (a new, empty file). The file handle is the file descriptor,
 * so a stale or -1 handle only yields EBADF.
 */
static jlong open_file(JNIEnv *env, jlong handle, jstring path, jlong flag, jlongArray err)
{
	char p[PATH_MAX];
	struct stat st;
	int fd = -1, mode, e = host_path(env, handle, path, p);

	if ((flag & 3) == 3)
		mode = O_RDWR;
	else if (flag & 2)
		mode = O_WRONLY;
	else
		mode = O_RDONLY;
	if (flag & 4)
		mode |= O_CREAT | O_TRUNC;
	if (e == 0 && mode != O_RDONLY)
		e = writable(handle);
	if (e == 0 && (fd = open(p, mode | O_CLOEXEC, 0666)) < 0)
		e = errno;
	if (e == 0 && fstat(fd, &st) == 0 && S_ISDIR(st.st_mode)) {
		close(fd);
		e = EISDIR;
	}
	set_err(env, err, e);
	return e == 0 ? fd : -1;
}

JNIEXPORT jlong FN(file_1open)(JNIEnv *env, jclass cls, jlong handle, jlong option, jstring path,
		jlong flag, jlongArray err)
{
	return open_file(env, handle, path, flag, err);
}

JNIEXPORT jlong FN(file_1openReadOnly)(JNIEnv *env, jclass cls, jlong handle, jstring path, jlongArray err)
{
	return open_file(env, handle, path, 1, err);
}

JNIEXPORT jlong FN(file_1close)(JNIEnv *env, jclass cls, jlong filehandle)
{
	return close((int)filehandle) == 0 ? 0 : errno;
}

/*
 * Read and write use the bytes between the buffer's position and limit and leave the position
 * where it is; the count is returned (0 at end of file), -1 with err[0] set on failure.
 */
static char *span(JNIEnv *env, jobject data, jint *len)
{
	char *buf = data == NULL ? NULL : (*env)->GetDirectBufferAddress(env, data);
	jclass c;
	jint pos, lim;

	if (buf == NULL)
		return NULL;
	c = (*env)->GetObjectClass(env, data);
	pos = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, c, "position", "()I"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	lim = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, c, "limit", "()I"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	(*env)->DeleteLocalRef(env, c);
	*len = lim - pos;
	return buf + pos;
}

JNIEXPORT jint FN(file_1read)(JNIEnv *env, jclass cls, jlong filehandle, jobject data, jlongArray err)
{
	jint len;
	char *buf = span(env, data, &len);
	ssize_t n;

	if (buf == NULL) {
		set_err(env, err, EINVAL);
		return -1;
	}
	do
		n = read((int)filehandle, buf, len);
	while (n < 0 && errno == EINTR);
	set_err(env, err, n < 0 ? errno : 0);
	return n < 0 ? -1 : (jint)n;
}

JNIEXPORT jint FN(file_1write)(JNIEnv *env, jclass cls, jlong filehandle, jobject data, jlongArray err)
{
	jint len, done = 0;
	char *buf = span(env, data, &len);
	ssize_t n;

	if (buf == NULL) {
		set_err(env, err, EINVAL);
		return -1;
	}
	while (done < len) {
		n = write((int)filehandle, buf + done, len - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0) {
			set_err(env, err, errno);
			return -1;
		}
		done += n;
	}
	set_err(env, err, 0);
	return done;
}

/* flag: 0 from the start, 1 from the current position, 2 from the end. */
JNIEXPORT jint FN(file_1seek)(JNIEnv *env, jclass cls, jlong filehandle, jlong offset, jlong flag, jlongArray err)
{
	int whence = flag == 1 ? SEEK_CUR : flag == 2 ? SEEK_END : SEEK_SET;
	int e = 0;

	if (flag < 0 || flag > 2)
		e = EINVAL;
	else if (lseek((int)filehandle, offset, whence) < 0)
		e = errno;
	set_err(env, err, e);
	return e;
}

JNIEXPORT jint FN(file_1setLength)(JNIEnv *env, jclass cls, jlong filehandle, jlong size, jlongArray err)
{
	int e = ftruncate((int)filehandle, size) == 0 ? 0 : errno;
	set_err(env, err, e);
	return e;
}

JNIEXPORT jlong FN(make_1directory)(JNIEnv *env, jclass cls, jlong handle, jstring path, jlongArray err)
{
	char p[PATH_MAX];
	int e = host_path(env, handle, path, p);

	if (e == 0)
		e = writable(handle);
	if (e == 0 && mkdir(p, 0777) != 0)
		e = errno;
	set_err(env, err, e);
	return e;
}

JNIEXPORT jlong FN(remove_1directory)(JNIEnv *env, jclass cls, jlong handle, jstring path, jlongArray err)
{
	char p[PATH_MAX];
	int e = host_path(env, handle, path, p);

	if (e == 0)
		e = writable(handle);
	if (e == 0 && rmdir(p) != 0)
		e = errno;
	set_err(env, err, e);
	return e;
}

JNIEXPORT jlong FN(rename)(JNIEnv *env, jclass cls, jlong handle, jstring pathFrom, jstring pathTo, jlongArray err)
{
	char from[PATH_MAX], to[PATH_MAX];
	int e = host_path(env, handle, pathFrom, from);

	if (e == 0)
		e = host_path(env, handle, pathTo, to);
	if (e == 0)
		e = writable(handle);
	if (e == 0 && rename(from, to) != 0)
		e = errno;
	set_err(env, err, e);
	return e;
}

JNIEXPORT jlong FN(delete_1file)(JNIEnv *env, jclass cls, jlong handle, jstring path, jlongArray err)
{
	char p[PATH_MAX];
	int e = host_path(env, handle, path, p);

	if (e == 0)
		e = writable(handle);
	if (e == 0 && unlink(p) != 0)
		e = errno;
	set_err(env, err, e);
	return e;
}

/* lastModified is in milliseconds since the epoch. */
JNIEXPORT jlong FN(set_1last_1modified)(JNIEnv *env, jclass cls, jlong handle, jstring path,
		jlong lastModified, jlongArray err)
{
	char p[PATH_MAX];
	struct timespec ts[2];
	jlong ms = lastModified % 1000 < 0 ? lastModified % 1000 + 1000 : lastModified % 1000;
	int e = host_path(env, handle, path, p);

	ts[0].tv_sec = 0;
	ts[0].tv_nsec = UTIME_OMIT;
	ts[1].tv_sec = (lastModified - ms) / 1000;
	ts[1].tv_nsec = ms * 1000000;
	if (e == 0)
		e = writable(handle);
	if (e == 0 && utimensat(AT_FDCWD, p, ts, 0) != 0)
		e = errno;
	set_err(env, err, e);
	return e;
}
