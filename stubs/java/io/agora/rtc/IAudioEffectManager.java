/* Stand-in for the Agora RTC SDK's audio effect manager: the app only holds one. */
package io.agora.rtc;

public interface IAudioEffectManager {
}
