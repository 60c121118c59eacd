// Part of the Firebase stand-ins (database, storage, remote config): where they reach the stub server, the system
// property firebase.stub.url, read at each use so that a run may point it elsewhere.
package com.google.firebase

internal val firebaseStubUrl: String
    get() = System.getProperty("firebase.stub.url", "http://127.0.0.1:8089").trimEnd('/')
