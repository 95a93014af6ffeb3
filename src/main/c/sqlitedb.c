/*
 * libsqlitedb: the native store behind de.evlator.landapotheke.sqlite.ApoSQLiteHelper.
 *
 * A local SQLite mirror of the content server. PerformUpdate reads the bodies of the update
 * downloads: "getlatestchanges" answers with the kinds that changed, "get<kind>data" with all
 * documents of one kind, each stored under its request key (e.g. "getrecipes?categoryId=5").
 * GetData hands a stored document back and marks every entity the user has opened
 * (InsertIntoTableKnown) with "isKnown":true. One connection; a mutex serialises every entry
 * point, as the update runs on a background thread while the UI thread reads. Java strings pass
 * as UTF-16.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define DB_OPEN_OK   "Open DataBase OK"
#define UPDATE_ERROR 32768
#define JNI_NAME(n)  Java_de_evlator_landapotheke_sqlite_ApoSQLiteHelper_##n

static sqlite3 *aDB = NULL;
static pthread_mutex_t aLock = PTHREAD_MUTEX_INITIALIZER;

/* The update kinds and their bits, as in ApoSQLiteHelper (UPDATE_*_DONE). */
static const struct { const char *name; int bit; } aKinds[] =
{
	{ "category", 1 }, { "article", 2 }, { "magazine", 4 }, { "expert", 8 }, { "order", 16 },
	{ "recipe", 32 }, { "topic", 64 }, { "startpage", 128 }, { "tipgroup", 256 }
};

static const char *SQL_SCHEMA =
	"CREATE TABLE IF NOT EXISTS known(type TEXT NOT NULL, id INTEGER NOT NULL,"
	" PRIMARY KEY(type, id)) WITHOUT ROWID;"
	"CREATE TABLE IF NOT EXISTS document(request TEXT NOT NULL PRIMARY KEY,"
	" kind INTEGER NOT NULL, body TEXT NOT NULL);"
	"CREATE INDEX IF NOT EXISTS document_kind ON document(kind);";

static const char *SQL_KNOWN_ADD = "INSERT OR IGNORE INTO known(type, id) VALUES(?1, ?2)";

static const char *SQL_UPDATE_KIND =
	"SELECT json_type(?1, '$.latestchanges'), json_type(?1, '$.documents'),"
	" json_extract(?1, '$.updatekind') WHERE json_valid(?1)";

static const char *SQL_LATEST = "SELECT value FROM json_each(?1, '$.latestchanges') WHERE type = 'text'";

static const char *SQL_DOC_DELETE = "DELETE FROM document WHERE kind = ?2";

static const char *SQL_DOC_INSERT =
	"INSERT OR REPLACE INTO document(request, kind, body)"
	" SELECT json_extract(value, '$.request'), ?2, value -> '$.body' FROM json_each(?1, '$.documents')";

/*
 * The document stored for key ?1, with "isKnown":true set on every entity found in the known
 * table. rule: for the request name (key up to '?'), where its entities lie: '' is the document
 * itself, else a GLOB on the array holding them; kind is the known type (NULL: the entity's own
 * "type", lower-cased, as on the start page) and idf the field holding the id. The marks are
 * applied one after the other by the recursive f.
 */
static const char *SQL_GET =
	"WITH RECURSIVE"
	" rule(name, path, kind, idf) AS (VALUES"
	"  ('getstartpage', '$.startpageObj', NULL, 'itemId'),"
	"  ('gettopics', '$.topics', 'topic', 'id'),"
	"  ('gettopiccontents', '$.topic', 'topic', 'id'),"
	"  ('gettopiccontents', '$.articles', 'article', 'id'),"
	"  ('gettopiccontents', '$.recipes', 'recipe', 'id'),"
	"  ('gettopiccontents', '$.tipgroups', 'tipgroup', 'id'),"
	"  ('getfreecontent', '$.magazines[[]*].articles', 'article', 'id'),"
	"  ('getmagazinecontents', '$.articles', 'article', 'id'),"
	"  ('getmagazinecontents', '$.recipes', 'recipe', 'id'),"
	"  ('getmagazinecontents', '$.orders', 'order', 'id'),"
	"  ('getmagazinecontents', '$.booktips', 'order', 'id'),"
	"  ('getmagazinecontents', '$.tipgroups', 'tipgroup', 'id'),"
	"  ('getmagazinecontents', '$.experts', 'expert', 'id'),"
	"  ('gettipgroups', '$.tipGroups', 'tipgroup', 'id'),"
	"  ('gettipgroup', '', 'tipgroup', 'id'),"
	"  ('gettipgroup', '$.tips', 'tip', 'id'),"
	"  ('gettip', '', 'tip', 'id'),"
	"  ('getexperts', '$.startpageObj', 'expert', 'id'),"
	"  ('getexpert.json', '', 'expert', 'id'),"
	"  ('getorders', '$.orders', 'order', 'id'),"
	"  ('getorders', '$.booktips', 'order', 'id'),"
	"  ('getorder.json', '', 'order', 'id'),"
	"  ('getrecipes', '$.recipes', 'recipe', 'id'),"
	"  ('getnaturalcosmetics', '$.recipes', 'recipe', 'id'),"
	"  ('getrecipe', '', 'recipe', 'id'),"
	"  ('getingredients', '$.categories', 'category', 'id'),"
	"  ('getsymptoms', '$.symptoms', 'category', 'id'),"
	"  ('getvideos', '$.videos', 'video', 'id'),"
	"  ('getarticles', '$.articles', 'article', 'id'),"
	"  ('getarticle.json', '', 'article', 'id')),"
	" doc(name, body) AS (SELECT substr(?1, 1, instr(?1 || '?', '?') - 1), body"
	"  FROM document WHERE request = ?1),"
	" mark(k, n) AS (SELECT j.fullkey, row_number() OVER ()"
	"  FROM doc, rule r, json_tree(doc.body) j"
	"  WHERE r.name = doc.name AND j.type = 'object'"
	"  AND CASE WHEN r.path = '' THEN j.fullkey = '$'"
	"   ELSE typeof(j.key) = 'integer' AND j.path GLOB r.path END"
	"  AND EXISTS(SELECT 1 FROM known"
	"   WHERE known.type = coalesce(r.kind, lower(json_extract(j.value, '$.type')))"
	"   AND known.id = json_extract(j.value, '$.' || r.idf))),"
	" f(n, d) AS (SELECT 0, body FROM doc"
	"  UNION ALL SELECT f.n + 1, json_set(f.d, mark.k || '.isKnown', json('true'))"
	"  FROM f JOIN mark ON mark.n = f.n + 1)"
	" SELECT d FROM f ORDER BY n DESC LIMIT 1";

/* Creates pPath and its missing parents, like mkdir -p. */
static int makeDirs(const char *pPath)
{
	char lPath[4096];
	size_t i, lLen = strlen(pPath);

	if (lLen >= sizeof lPath)
		return ENAMETOOLONG;
	memcpy(lPath, pPath, lLen + 1);
	for (i = 1; i <= lLen; i++)
	{
		if (lPath[i] == '/' || lPath[i] == '\0')
		{
			lPath[i] = '\0';
			if (mkdir(lPath, 0700) != 0 && errno != EEXIST)
				return errno;
			lPath[i] = pPath[i];
		}
	}
	return 0;
}

/* The bit of an update kind's name, 0 for an unknown name. */
static int kindBit(const char *pName)
{
	size_t i;

	for (i = 0; pName != NULL && i < sizeof aKinds / sizeof aKinds[0]; i++)
		if (strcmp(pName, aKinds[i].name) == 0)
			return aKinds[i].bit;
	return 0;
}

/* Runs a statement that returns no rows, ?1 bound to the UTF-16 text (when given), ?2 to pNum. */
static int runStmt(const char *pSql, const jchar *pText, jsize pLen, int pNum)
{
	sqlite3_stmt *lStmt;
	int lRc = sqlite3_prepare_v2(aDB, pSql, -1, &lStmt, NULL);

	if (lRc != SQLITE_OK)
		return lRc;
	if (pText != NULL)
		sqlite3_bind_text16(lStmt, 1, pText, pLen * 2, SQLITE_STATIC);
	sqlite3_bind_int(lStmt, 2, pNum);
	lRc = sqlite3_step(lStmt);
	sqlite3_finalize(lStmt);
	return lRc == SQLITE_DONE ? SQLITE_OK : lRc;
}

/* The bitmask of the kinds named in "latestchanges"; unknown names are skipped. */
static int latestChanges(const jchar *pBuffer, jsize pLen)
{
	sqlite3_stmt *lStmt;
	int lRc, lMask = 0;

	if (sqlite3_prepare_v2(aDB, SQL_LATEST, -1, &lStmt, NULL) != SQLITE_OK)
		return UPDATE_ERROR;
	sqlite3_bind_text16(lStmt, 1, pBuffer, pLen * 2, SQLITE_STATIC);
	while ((lRc = sqlite3_step(lStmt)) == SQLITE_ROW)
		lMask |= kindBit((const char *)sqlite3_column_text(lStmt, 0));
	sqlite3_finalize(lStmt);
	return lRc == SQLITE_DONE ? lMask : UPDATE_ERROR;
}

/* Replaces, in one transaction, every stored document of kind pBit by those in "documents". */
static int storeDocuments(const jchar *pBuffer, jsize pLen, int pBit)
{
	int lRc = sqlite3_exec(aDB, "BEGIN IMMEDIATE", NULL, NULL, NULL);

	if (lRc != SQLITE_OK)
		return UPDATE_ERROR;
	lRc = runStmt(SQL_DOC_DELETE, NULL, 0, pBit);
	if (lRc == SQLITE_OK)
		lRc = runStmt(SQL_DOC_INSERT, pBuffer, pLen, pBit);
	if (lRc == SQLITE_OK)
		lRc = sqlite3_exec(aDB, "COMMIT", NULL, NULL, NULL);
	if (lRc != SQLITE_OK)
		sqlite3_exec(aDB, "ROLLBACK", NULL, NULL, NULL);
	return lRc == SQLITE_OK ? 0 : UPDATE_ERROR;
}

JNIEXPORT jstring JNICALL JNI_NAME(startDB)(JNIEnv *pEnv, jobject pThis, jstring pPath,
		jstring pName, jboolean pDoSetup)
{
	char lMsg[512] = DB_OPEN_OK;
	const char *lPath, *lName;
	char *lFile;
	int lErr;

	/* The schema is created if missing on every start, so first start (pDoSetup) needs no more. */
	(void)pThis;
	(void)pDoSetup;
	if (pPath == NULL || pName == NULL)
		return (*pEnv)->NewStringUTF(pEnv, "Open DataBase failed: no path or name");
	pthread_mutex_lock(&aLock);
	/* A new start opens the store anew, at the path it names. */
	if (aDB != NULL)
	{
		sqlite3_close(aDB);
		aDB = NULL;
	}
	{
		/* File names pass as JNI UTF-8 (modified UTF-8: alike but for NUL and non-BMP characters). */
		lPath = (*pEnv)->GetStringUTFChars(pEnv, pPath, NULL);
		lName = (*pEnv)->GetStringUTFChars(pEnv, pName, NULL);
		if ((lErr = makeDirs(lPath)) != 0)
			snprintf(lMsg, sizeof lMsg, "Open DataBase failed: %s: %s", lPath, strerror(lErr));
		else
		{
			lFile = sqlite3_mprintf("%s/%s", lPath, lName);
			if (sqlite3_open_v2(lFile, &aDB, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL) != SQLITE_OK
					|| sqlite3_exec(aDB, SQL_SCHEMA, NULL, NULL, NULL) != SQLITE_OK)
			{
				snprintf(lMsg, sizeof lMsg, "Open DataBase failed: %s", sqlite3_errmsg(aDB));
				sqlite3_close(aDB);
				aDB = NULL;
			}
			sqlite3_free(lFile);
		}
		(*pEnv)->ReleaseStringUTFChars(pEnv, pPath, lPath);
		(*pEnv)->ReleaseStringUTFChars(pEnv, pName, lName);
	}
	pthread_mutex_unlock(&aLock);
	return (*pEnv)->NewStringUTF(pEnv, lMsg);
}

JNIEXPORT void JNICALL JNI_NAME(closeDB)(JNIEnv *pEnv, jobject pThis)
{
	(void)pEnv;
	(void)pThis;
	pthread_mutex_lock(&aLock);
	sqlite3_close(aDB);
	aDB = NULL;
	pthread_mutex_unlock(&aLock);
}

/* 0 when recorded (also when already known), else the SQLite error code; never -1. */
JNIEXPORT jint JNICALL JNI_NAME(InsertIntoTableKnown)(JNIEnv *pEnv, jobject pThis, jstring pType, jint pId)
{
	const jchar *lType;
	int lRc = SQLITE_MISUSE;

	(void)pThis;
	if (pType == NULL)
		return lRc;
	lType = (*pEnv)->GetStringChars(pEnv, pType, NULL);
	pthread_mutex_lock(&aLock);
	if (aDB != NULL)
		lRc = runStmt(SQL_KNOWN_ADD, lType, (*pEnv)->GetStringLength(pEnv, pType), pId);
	pthread_mutex_unlock(&aLock);
	(*pEnv)->ReleaseStringChars(pEnv, pType, lType);
	return lRc;
}

/*
 * The stored document for a request, "" when there is none. A request is a full URL or a bare
 * key; its key is the text after the last '/' before the '?', query included.
 */
JNIEXPORT jstring JNICALL JNI_NAME(GetData)(JNIEnv *pEnv, jobject pThis, jstring pRequest)
{
	const jchar *lRequest;
	jsize i, lKey = 0, lLen;
	jstring lResult = NULL;
	sqlite3_stmt *lStmt;

	(void)pThis;
	if (pRequest == NULL)
		return (*pEnv)->NewStringUTF(pEnv, "");
	lRequest = (*pEnv)->GetStringChars(pEnv, pRequest, NULL);
	lLen = (*pEnv)->GetStringLength(pEnv, pRequest);
	for (i = 0; i < lLen && lRequest[i] != '?'; i++)
		if (lRequest[i] == '/')
			lKey = i + 1;
	pthread_mutex_lock(&aLock);
	if (aDB != NULL && sqlite3_prepare_v2(aDB, SQL_GET, -1, &lStmt, NULL) == SQLITE_OK)
	{
		sqlite3_bind_text16(lStmt, 1, lRequest + lKey, (lLen - lKey) * 2, SQLITE_STATIC);
		if (sqlite3_step(lStmt) == SQLITE_ROW && sqlite3_column_type(lStmt, 0) != SQLITE_NULL)
			lResult = (*pEnv)->NewString(pEnv, sqlite3_column_text16(lStmt, 0),
					sqlite3_column_bytes16(lStmt, 0) / 2);
		sqlite3_finalize(lStmt);
	}
	pthread_mutex_unlock(&aLock);
	(*pEnv)->ReleaseStringChars(pEnv, pRequest, lRequest);
	return lResult != NULL ? lResult : (*pEnv)->NewStringUTF(pEnv, "");
}

/*
 * A "latestchanges" body gives the bitmask of the kinds listed; an "updatekind" body with its
 * "documents" replaces that kind's documents and gives 0. A null, unparseable or unknown body
 * gives UPDATE_ERROR and changes nothing.
 */
JNIEXPORT jint JNICALL JNI_NAME(PerformUpdate)(JNIEnv *pEnv, jobject pThis, jstring pBuffer)
{
	const jchar *lBuffer;
	jsize lLen;
	sqlite3_stmt *lStmt;
	const char *lLatest, *lDocuments;
	int lBit = 0, lRc = UPDATE_ERROR;

	(void)pThis;
	if (pBuffer == NULL)
		return UPDATE_ERROR;
	lBuffer = (*pEnv)->GetStringChars(pEnv, pBuffer, NULL);
	lLen = (*pEnv)->GetStringLength(pEnv, pBuffer);
	pthread_mutex_lock(&aLock);
	if (aDB != NULL && sqlite3_prepare_v2(aDB, SQL_UPDATE_KIND, -1, &lStmt, NULL) == SQLITE_OK)
	{
		sqlite3_bind_text16(lStmt, 1, lBuffer, lLen * 2, SQLITE_STATIC);
		if (sqlite3_step(lStmt) == SQLITE_ROW)
		{
			lLatest = (const char *)sqlite3_column_text(lStmt, 0);
			lDocuments = (const char *)sqlite3_column_text(lStmt, 1);
			if (lLatest != NULL && strcmp(lLatest, "array") == 0)
				lBit = -1;
			else if (lDocuments != NULL && strcmp(lDocuments, "array") == 0)
				lBit = kindBit((const char *)sqlite3_column_text(lStmt, 2));
		}
		sqlite3_finalize(lStmt);
		if (lBit == -1)
			lRc = latestChanges(lBuffer, lLen);
		else if (lBit != 0)
			lRc = storeDocuments(lBuffer, lLen, lBit);
	}
	pthread_mutex_unlock(&aLock);
	(*pEnv)->ReleaseStringChars(pEnv, pBuffer, lBuffer);
	return lRc;
}
