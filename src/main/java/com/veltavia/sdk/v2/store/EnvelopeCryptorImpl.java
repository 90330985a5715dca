/*
 * Declares an empty final class implementing the envelope cryptor marker interface.
 */
package com.veltavia.sdk.v2.store;

public final class EnvelopeCryptorImpl implements V2EnvelopeSnapshotCryptor.EnvelopeCryptorMarker {}
