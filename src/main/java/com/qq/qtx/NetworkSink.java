package com.qq.qtx;

/**
 * The app's network side for voice chat, handed to the engine by AudioEngine.RegisterNetworkSink.
 */
public interface NetworkSink {
}
