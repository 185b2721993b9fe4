/*
 * Kind of transfer; its ordinal is parcelled, so constant order matters.
 */
package com.selberen.bestcrypt.service.copy;

public enum CopyServiceMode {
    COPY,
    SYNC,
    TRUNCATE
}
