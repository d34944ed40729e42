/*
 * Kinds of call a CallDetail can record, serialized by constant name.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

@Keep
public enum CallType 
{
    OUTGOING,
    INCOMING,
    MISSED,
    SECOND_OUTGOING,
    SECOND_INCOMING,
    ANSWERED_ELSEWHERE
}
