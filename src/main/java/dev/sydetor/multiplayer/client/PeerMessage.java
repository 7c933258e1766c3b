package dev.sydetor.multiplayer.client;

/** A payload delivered from a peer, with the transport it arrived over. */
public record PeerMessage(String from, String channel, String payload, TransportKind via) {
}
