/*
 * Contract pairing a numeric request status with its text description.
 */
package com.selberen.bestcrypt.server.nano;

public interface IStatus
{
    int getRequestStatus();

    String getDescription();
}
