/*
 * Defines each custom packet the mod exchanges between client and server as a record with a fixed
 * channel id and a StreamCodec. register() installs those codecs with Fabric's payload registries,
 * then adds the server receivers. Each receiver first checks the game phase and, where it matters,
 * the play style, team, role or permission held by GameStateManager. It then changes the shared
 * singletons (GameStateManager, ChallengeManager, ProfessionManager, SmuggleManager, TaskManager)
 * and replies through sendSync, sendLobbyState, broadcastLobbyState or broadcastScores. Those
 * senders rebuild their payloads from the singletons on every call instead of caching them.
 */
package com.dorvobex.network;

import com.dorvobex.McCompat;
import com.dorvobex.DorvoBex;
import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.api.StyleOption;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.TeamChestManager;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.smuggle.SmuggleManager;
import com.dorvobex.task.TaskManager;
import com.dorvobex.team.TeamManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Holds no instance state and is used only through static members. The nested records carry data
 * only, so every handler here reads and writes game state through the manager singletons.
 */
public class NetworkRegistry {

	// ================================================================
	// Payload definitions
	// ================================================================

	/** Open the contract GUI. */
	public record OpenChallengeBookPayload() implements CustomPacketPayload {
		/**
		 * Every channel id shares the "survival-contract" namespace, and the path part tells
		 * packets apart. Client and server both use this TYPE to route the packet, so a path must
		 * not repeat across payloads.
		 */
		public static final Type<OpenChallengeBookPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "open_book"));
		/**
		 * StreamCodec.unit writes no bytes and hands back this one shared instance on decode, so
		 * the packet's arrival is its whole message.
		 */
		public static final StreamCodec<FriendlyByteBuf, OpenChallengeBookPayload> CODEC =
			StreamCodec.unit(new OpenChallengeBookPayload());
		@Override public Type<OpenChallengeBookPayload> type() { return TYPE; }
	}

	/** Server -> client: bulk sync of all challenge states. */
	public record ChallengeSyncPayload(
		List<Entry> entries,
		String professionKey,
		int initialScore,
		String currentGameMode,
		String finalGoalKey,
		String phase,
		int remainingSeconds,
		int freezeSeconds,
		int gameDurationMinutes,
		List<String> enabledEvents,
		String myTeamBan,
		String enemyBan,
		int deathPenalty,
		List<String> eventIntervals
	) implements CustomPacketPayload {
		public static final Type<ChallengeSyncPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "challenge_sync"));
		/**
		 * The encoder and decoder below mirror each other: each field is written and read in the
		 * same order with the same length cap. The wire order differs from the record's component
		 * order, because enabledEvents is written before myTeamBan, enemyBan and
		 * gameDurationMinutes. A new field must therefore go in at the same position in both
		 * lambdas, not just at the end of the record.
		 */
		public static final StreamCodec<FriendlyByteBuf, ChallengeSyncPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					// The entry count is a fixed four-byte int, not a VarInt. The decoder reads it
					// back with readInt and uses it to size its list before reading the entries.
					buf.writeInt(p.entries.size());
					for (Entry e : p.entries) {
						// Each per-entry string cap (64, 64, 256, 64, 16) must equal the cap
						// readUtf uses for the same field in the decoder. A string longer than its
						// cap cannot be written.
						buf.writeUtf(e.challengeId, 64);
						buf.writeBoolean(e.enabled);
						buf.writeInt(e.customValue);
						buf.writeUtf(e.displayName, 64);
						buf.writeUtf(e.description, 256);
						buf.writeInt(e.baseScore);
						buf.writeInt(e.penaltyScore);
						buf.writeBoolean(e.customizable);
						buf.writeUtf(e.iconItemId, 64);
						// A challenge whose section is null is sent as "contract", so the client
						// receives a section string for each entry.
						buf.writeUtf(e.section == null ? "contract" : e.section, 16);
					}
					// After the entry block come the scalar fields. They are read back one for one
					// starting from prof in the decoder.
					buf.writeUtf(p.professionKey, 32);
					buf.writeInt(p.initialScore);
					buf.writeUtf(p.currentGameMode, 16);
					buf.writeUtf(p.finalGoalKey, 32);
					buf.writeUtf(p.phase, 16);
					buf.writeInt(p.remainingSeconds);
					buf.writeInt(p.freezeSeconds);
					// Enabled event names are prefixed with a four-byte count and capped at 48
					// characters, the same cap EventTogglePayload uses for an event name.
					buf.writeInt(p.enabledEvents.size());
					for (String ev : p.enabledEvents) buf.writeUtf(ev, 48);
					// Both ban strings are written in every mode. Outside team mode sendSync
					// passes empty strings, so the decoder always finds the two fields in place.
					buf.writeUtf(p.myTeamBan, 64);
					buf.writeUtf(p.enemyBan, 64);
					buf.writeInt(p.gameDurationMinutes);
					buf.writeInt(p.deathPenalty);
					// Intervals arrive as preformatted "NAME:min:max" strings from sendSync, so
					// the codec treats them as plain text with a 64 cap.
					buf.writeInt(p.eventIntervals.size());
					for (String s : p.eventIntervals) buf.writeUtf(s, 64);
				},
				buf -> {
					// n comes straight from the wire and sizes the ArrayList up front. The loop
					// then reads exactly n ten-field entries.
					int n = buf.readInt();
					List<Entry> entries = new ArrayList<>(n);
					for (int i = 0; i < n; i++) {
						// Java evaluates constructor arguments left to right, so these reads
						// consume the buffer in the order the encoder wrote the Entry fields.
						entries.add(new Entry(
							buf.readUtf(64), buf.readBoolean(), buf.readInt(),
							buf.readUtf(64), buf.readUtf(256),
							buf.readInt(), buf.readInt(),
							buf.readBoolean(), buf.readUtf(64),
							buf.readUtf(16)
						));
					}
					String prof = buf.readUtf(32);
					int score = buf.readInt();
					String mode = buf.readUtf(16);
					String goal = buf.readUtf(32);
					String phase = buf.readUtf(16);
					int remain = buf.readInt();
					int freeze = buf.readInt();
					int evCount = buf.readInt();
					List<String> events = new ArrayList<>(evCount);
					for (int i = 0; i < evCount; i++) events.add(buf.readUtf(48));
					String myBan = buf.readUtf(64);
					String enemyBan = buf.readUtf(64);
					// Read here, after the two ban strings, to match the write order. It is then
					// passed at its record position between freezeSeconds and enabledEvents in the
					// constructor call below.
					int durationMinutes = buf.readInt();
					int deathPenalty = buf.readInt();
					int ivCount = buf.readInt();
					List<String> intervals = new ArrayList<>(ivCount);
					for (int i = 0; i < ivCount; i++) intervals.add(buf.readUtf(64));
					return new ChallengeSyncPayload(entries, prof, score, mode, goal, phase, remain, freeze, durationMinutes, events, myBan, enemyBan, deathPenalty, intervals);
				}
			);

		/**
		 * One challenge row for the client GUI. In sendSync, enabled comes either from the global
		 * rule flag or from the player's own selection. customValue is 0 unless the challenge is
		 * customizable or is inv_slot_lock.
		 */
		public record Entry(String challengeId, boolean enabled, int customValue, String displayName, String description, int baseScore, int penaltyScore, boolean customizable, String iconItemId, String section) {}

		@Override public Type<ChallengeSyncPayload> type() { return TYPE; }
	}

	/** Client -> server: add/remove challenge. */
	public record ChallengeTogglePayload(String challengeId, boolean enabled) implements CustomPacketPayload {
		public static final Type<ChallengeTogglePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "challenge_toggle"));
		/**
		 * The id is capped at 64 characters, the same cap ChallengeSyncPayload uses for
		 * challengeId. The receiver enforces the lobby phase and the addon rule whitelist before
		 * anything is applied.
		 */
		public static final StreamCodec<FriendlyByteBuf, ChallengeTogglePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> { buf.writeUtf(p.challengeId, 64); buf.writeBoolean(p.enabled); },
				buf -> new ChallengeTogglePayload(buf.readUtf(64), buf.readBoolean())
			);
		@Override public Type<ChallengeTogglePayload> type() { return TYPE; }
	}

	/** Client -> server: set custom value for customizable challenge. */
	public record ChallengeValuePayload(String challengeId, int newValue) implements CustomPacketPayload {
		public static final Type<ChallengeValuePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "challenge_value"));
		/**
		 * newValue travels as a raw int with no range check in the codec. The server receiver
		 * clamps or snaps it before storing it.
		 */
		public static final StreamCodec<FriendlyByteBuf, ChallengeValuePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> { buf.writeUtf(p.challengeId, 64); buf.writeInt(p.newValue); },
				buf -> new ChallengeValuePayload(buf.readUtf(64), buf.readInt())
			);
		@Override public Type<ChallengeValuePayload> type() { return TYPE; }
	}

	/** Client -> server: select a role in pre-game. */
	public record ProfessionSelectPayload(String professionKey) implements CustomPacketPayload {
		public static final Type<ProfessionSelectPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "profession_select"));
		/**
		 * The 32 cap matches the cap ChallengeSyncPayload uses for professionKey. The receiver
		 * upper-cases the key before matching a Profession name.
		 */
		public static final StreamCodec<FriendlyByteBuf, ProfessionSelectPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUtf(p.professionKey, 32),
				buf -> new ProfessionSelectPayload(buf.readUtf(32))
			);
		@Override public Type<ProfessionSelectPayload> type() { return TYPE; }
	}

	/** Client -> server: toggle an event on/off. */
	public record EventTogglePayload(String eventName, boolean enabled) implements CustomPacketPayload {
		public static final Type<EventTogglePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "event_toggle"));
		/**
		 * Event names share the 48 cap used for enabledEvents in ChallengeSyncPayload and for
		 * eventId in EventIntervalPayload.
		 */
		public static final StreamCodec<FriendlyByteBuf, EventTogglePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> { buf.writeUtf(p.eventName, 48); buf.writeBoolean(p.enabled); },
				buf -> new EventTogglePayload(buf.readUtf(48), buf.readBoolean())
			);
		@Override public Type<EventTogglePayload> type() { return TYPE; }
	}

	/** Client -> server: request current state on join. */
	public record ChallengeSyncRequestPayload() implements CustomPacketPayload {
		public static final Type<ChallengeSyncRequestPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "challenge_sync_req"));
		/**
		 * On receipt the server answers the sender with both a ChallengeSyncPayload and a
		 * LobbyStatePayload, in any phase.
		 */
		public static final StreamCodec<FriendlyByteBuf, ChallengeSyncRequestPayload> CODEC =
			StreamCodec.unit(new ChallengeSyncRequestPayload());
		@Override public Type<ChallengeSyncRequestPayload> type() { return TYPE; }
	}

	/** Client -> server: select a game mode (e.g. solo / teams). */
	public record SetGameModePayload(String modeKey) implements CustomPacketPayload {
		public static final Type<SetGameModePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "set_mode"));
		/**
		 * The receiver upper-cases modeKey before GameMode.valueOf, so "teams" and "TEAMS" select
		 * the same mode.
		 */
		public static final StreamCodec<FriendlyByteBuf, SetGameModePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUtf(p.modeKey, 16),
				buf -> new SetGameModePayload(buf.readUtf(16))
			);
		@Override public Type<SetGameModePayload> type() { return TYPE; }
	}

	/** Client -> server: select the game's final goal (or RANDOM). */
	public record SetFinalGoalPayload(String goalKey) implements CustomPacketPayload {
		public static final Type<SetFinalGoalPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "set_final_goal"));
		/**
		 * "RANDOM", in any letter case, is a special key that turns on random goal selection. Any
		 * other key must name a FinalGoal constant.
		 */
		public static final StreamCodec<FriendlyByteBuf, SetFinalGoalPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUtf(p.goalKey, 32),
				buf -> new SetFinalGoalPayload(buf.readUtf(32))
			);
		@Override public Type<SetFinalGoalPayload> type() { return TYPE; }
	}

	/** Client -> server: set game duration in minutes. */
	public record GameDurationPayload(int minutes) implements CustomPacketPayload {
		public static final Type<GameDurationPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "game_duration"));
		/**
		 * minutes is a signed int so that -1 can be sent. The receiver stores only -1, 30, 60, 90
		 * or 120.
		 */
		public static final StreamCodec<FriendlyByteBuf, GameDurationPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeInt(p.minutes),
				buf -> new GameDurationPayload(buf.readInt())
			);
		@Override public Type<GameDurationPayload> type() { return TYPE; }
	}

	/**
	 * Client -> server: adjust one event's min or max interval by delta.
	 */
	public record EventIntervalPayload(String eventId, boolean isMin, int delta) implements CustomPacketPayload {
		public static final Type<EventIntervalPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "event_interval"));
		/**
		 * delta is signed, so one payload shape both raises and lowers a bound, and isMin picks
		 * which end of the event's [min, max] pair it moves. The resulting pair reaches clients
		 * through ChallengeSyncPayload's eventIntervals strings.
		 */
		public static final StreamCodec<FriendlyByteBuf, EventIntervalPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> { buf.writeUtf(p.eventId, 48); buf.writeBoolean(p.isMin); buf.writeInt(p.delta); },
				buf -> new EventIntervalPayload(buf.readUtf(48), buf.readBoolean(), buf.readInt())
			);
		@Override public Type<EventIntervalPayload> type() { return TYPE; }
	}

	/**
	 * Client -> server: choose the global death-penalty policy (0..2).
	 */
	public record SetDeathPenaltyPayload(int value) implements CustomPacketPayload {
		public static final Type<SetDeathPenaltyPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "set_death_penalty"));
		/**
		 * Sent as a plain int. The receiver stores only 0, 1 or 2 and ignores anything else.
		 */
		public static final StreamCodec<FriendlyByteBuf, SetDeathPenaltyPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeInt(p.value),
				buf -> new SetDeathPenaltyPayload(buf.readInt())
			);
		@Override public Type<SetDeathPenaltyPayload> type() { return TYPE; }
	}

	/**
	 * Lobby three-stage confirmation vote (any player, except lobby spectators).
	 * action: 0 = confirm, 1 = start, 2 = back to selection.
	 */
	public record LobbyVotePayload(int action) implements CustomPacketPayload {
		public static final Type<LobbyVotePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "lobby_vote"));
		/**
		 * The action is sent as a VarInt. Codes other than 0, 1 and 2 match none of the receiver's
		 * branches and change nothing.
		 */
		public static final StreamCodec<FriendlyByteBuf, LobbyVotePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeVarInt(p.action),
				buf -> new LobbyVotePayload(buf.readVarInt())
			);
		@Override public Type<LobbyVotePayload> type() { return TYPE; }
	}

	/**
	 * Server -> client: lobby state (stage, vote progress, play style, envoy count, terrain,
	 * style options). Encoder and decoder must write/read the same fields in the same order.
	 */
	public record LobbyStatePayload(int stage, int confirmCount, int confirmNeed, int startCount, int startNeed, String playStyle, int envoyCount, String terrainPreset, Map<String, Integer> styleOptions) implements CustomPacketPayload {
		public static final Type<LobbyStatePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "lobby_state"));
		/**
		 * Every number here is a VarInt, unlike the fixed four-byte ints of ChallengeSyncPayload.
		 * The decoder reads them back in the same order.
		 */
		public static final StreamCodec<FriendlyByteBuf, LobbyStatePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					buf.writeVarInt(p.stage);
					buf.writeVarInt(p.confirmCount);
					buf.writeVarInt(p.confirmNeed);
					buf.writeVarInt(p.startCount);
					buf.writeVarInt(p.startNeed);
					buf.writeUtf(p.playStyle, 32);
					buf.writeVarInt(p.envoyCount);
					// A null terrain preset is written as "OVERWORLD", so the decoder always gets
					// a string within its 16 cap.
					buf.writeUtf(p.terrainPreset == null ? "OVERWORLD" : p.terrainPreset, 16);
					// Generic style options map (addon control panel payload).
					Map<String, Integer> opts = p.styleOptions == null ? Map.of() : p.styleOptions;
					// A null map goes out as zero entries. Each entry is then a key capped at 64
					// and a VarInt value, in the map's own iteration order. That order does not
					// matter because the decoder rebuilds a map.
					buf.writeVarInt(opts.size());
					for (Map.Entry<String, Integer> e : opts.entrySet()) {
						buf.writeUtf(e.getKey(), 64);
						buf.writeVarInt(e.getValue());
					}
				},
				buf -> {
					int stage = buf.readVarInt();
					int confirmCount = buf.readVarInt();
					int confirmNeed = buf.readVarInt();
					int startCount = buf.readVarInt();
					int startNeed = buf.readVarInt();
					String style = buf.readUtf(32);
					int envoy = buf.readVarInt();
					String terrain = buf.readUtf(16);
					int n = buf.readVarInt();
					// Decoded into a fresh HashMap. If a key were repeated on the wire, the later
					// value would win through put.
					Map<String, Integer> opts = new HashMap<>(n);
					for (int i = 0; i < n; i++) {
						opts.put(buf.readUtf(64), buf.readVarInt());
					}
					return new LobbyStatePayload(stage, confirmCount, confirmNeed, startCount, startNeed, style, envoy, terrain, opts);
				}
			);
		@Override public Type<LobbyStatePayload> type() { return TYPE; }
	}

	// ---- Play style and God's Lies ----

	/**
	 * Client -> server: select the play style. styleKey is a built-in key ("NORMAL",
	 * "GODS_LIES", "STOWAWAY", "CIVILIZATION") or an addon style id.
	 */
	public record SetPlayStylePayload(String styleKey) implements CustomPacketPayload {
		public static final Type<SetPlayStylePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "set_play_style"));
		/**
		 * The 64 cap leaves room for addon ids. applyPlayStyle tries the raw string as an addon id
		 * before upper-casing it for the built-in keys.
		 */
		public static final StreamCodec<FriendlyByteBuf, SetPlayStylePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUtf(p.styleKey, 64),
				buf -> new SetPlayStylePayload(buf.readUtf(64))
			);
		@Override public Type<SetPlayStylePayload> type() { return TYPE; }
	}

	/** Client -> server: set a single option (by key) of the active addon style. */
	public record StyleOptionPayload(String styleId, String key, int value) implements CustomPacketPayload {
		public static final Type<StyleOptionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "style_option"));
		/**
		 * value is a VarInt. The receiver only stores it when styleId names the active addon and
		 * key is one of that addon's declared options, and then passes it through the option's
		 * clamp.
		 */
		public static final StreamCodec<FriendlyByteBuf, StyleOptionPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					buf.writeUtf(p.styleId, 64);
					buf.writeUtf(p.key, 64);
					buf.writeVarInt(p.value);
				},
				buf -> new StyleOptionPayload(buf.readUtf(64), buf.readUtf(64), buf.readVarInt())
			);
		@Override public Type<StyleOptionPayload> type() { return TYPE; }
	}

	/** Client -> server (CIVILIZATION only): select one of the worldgen presets in the lobby. */
	public record SetTerrainPresetPayload(String presetKey) implements CustomPacketPayload {
		public static final Type<SetTerrainPresetPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "set_terrain_preset"));
		/**
		 * The receiver upper-cases the key and accepts only TerrainPreset names. The 16 cap
		 * matches the cap LobbyStatePayload uses for terrainPreset.
		 */
		public static final StreamCodec<FriendlyByteBuf, SetTerrainPresetPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUtf(p.presetKey, 16),
				buf -> new SetTerrainPresetPayload(buf.readUtf(16))
			);
		@Override public Type<SetTerrainPresetPayload> type() { return TYPE; }
	}

	/** Client -> server: set the number of God's Lies envoys in the lobby. */
	public record SetEnvoyCountPayload(int count) implements CustomPacketPayload {
		public static final Type<SetEnvoyCountPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "set_envoy_count"));
		/**
		 * The receiver stores the count only in the lobby under God's Lies, and only when it is
		 * between 1 and the server's max player count.
		 */
		public static final StreamCodec<FriendlyByteBuf, SetEnvoyCountPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeVarInt(p.count),
				buf -> new SetEnvoyCountPayload(buf.readVarInt())
			);
		@Override public Type<SetEnvoyCountPayload> type() { return TYPE; }
	}

	/** Client -> server: player requests the accusation book. */
	public record OpenAccuseBookPayload() implements CustomPacketPayload {
		public static final Type<OpenAccuseBookPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "open_accuse_book"));
		public static final StreamCodec<FriendlyByteBuf, OpenAccuseBookPayload> CODEC =
			StreamCodec.unit(new OpenAccuseBookPayload());
		@Override public Type<OpenAccuseBookPayload> type() { return TYPE; }
	}

	/** Server -> client: accusation book contents (role + charges + living players). */
	public record AccuseBookStatePayload(boolean isEnvoy, int charges, List<BookPlayerEntry> players) implements CustomPacketPayload {
		/**
		 * One selectable player, also reused by RelicLinkStatePayload. Names are capped at 32
		 * characters on the wire in both payloads.
		 */
		public record BookPlayerEntry(UUID id, String name) {}
		public static final Type<AccuseBookStatePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "accuse_book_state"));
		public static final StreamCodec<FriendlyByteBuf, AccuseBookStatePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					// In the OpenAccuseBook receiver, charges holds deduct charges for an envoy
					// and accuse charges for anyone else. The flag written first tells the client
					// which one it is.
					buf.writeBoolean(p.isEnvoy);
					buf.writeVarInt(p.charges);
					buf.writeVarInt(p.players.size());
					for (BookPlayerEntry e : p.players) {
						buf.writeUUID(e.id());
						buf.writeUtf(e.name(), 32);
					}
				},
				buf -> {
					boolean envoy = buf.readBoolean();
					int charges = buf.readVarInt();
					int n = buf.readVarInt();
					List<BookPlayerEntry> list = new ArrayList<>(n);
					for (int i = 0; i < n; i++) list.add(new BookPlayerEntry(buf.readUUID(), buf.readUtf(32)));
					return new AccuseBookStatePayload(envoy, charges, list);
				}
			);
		@Override public Type<AccuseBookStatePayload> type() { return TYPE; }
	}

	/** Client -> server: civilian submits an accusation on the selected target. */
	public record AccuseActionPayload(UUID target) implements CustomPacketPayload {
		public static final Type<AccuseActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "accuse_action"));
		/**
		 * writeUUID sends the id as two longs. The receiver then checks that it names an online,
		 * living participant who is not the sender.
		 */
		public static final StreamCodec<FriendlyByteBuf, AccuseActionPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUUID(p.target),
				buf -> new AccuseActionPayload(buf.readUUID())
			);
		@Override public Type<AccuseActionPayload> type() { return TYPE; }
	}

	/** Client -> server: god-hand submits a deduct on the selected target. */
	public record EnvoyDeductPayload(UUID target) implements CustomPacketPayload {
		public static final Type<EnvoyDeductPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "envoy_deduct"));
		/**
		 * Unlike the accusation and relic-link receivers, the deduct receiver accepts the sender's
		 * own UUID as a target.
		 */
		public static final StreamCodec<FriendlyByteBuf, EnvoyDeductPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUUID(p.target),
				buf -> new EnvoyDeductPayload(buf.readUUID())
			);
		@Override public Type<EnvoyDeductPayload> type() { return TYPE; }
	}

	/** Client -> server: player uses their relic item. */
	public record UseRelicPayload() implements CustomPacketPayload {
		public static final Type<UseRelicPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "use_relic"));
		/**
		 * Carries no data. The receiver decides what happens from the sender's role: an envoy gets
		 * a RelicLinkStatePayload back, anyone else uses the relic at once.
		 */
		public static final StreamCodec<FriendlyByteBuf, UseRelicPayload> CODEC =
			StreamCodec.unit(new UseRelicPayload());
		@Override public Type<UseRelicPayload> type() { return TYPE; }
	}

	/** Client -> server: player consumes a task refresh token to reroll the active task. */
	public record UseTaskRefreshPayload() implements CustomPacketPayload {
		public static final Type<UseTaskRefreshPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "use_task_refresh"));
		/**
		 * Carries no data. The receiver consumes a token item from the sender before rerolling and
		 * gives a new token back if the reroll fails.
		 */
		public static final StreamCodec<FriendlyByteBuf, UseTaskRefreshPayload> CODEC =
			StreamCodec.unit(new UseTaskRefreshPayload());
		@Override public Type<UseTaskRefreshPayload> type() { return TYPE; }
	}

	/** Server -> client: relic link UI state with living players as targets. */
	public record RelicLinkStatePayload(List<AccuseBookStatePayload.BookPlayerEntry> players) implements CustomPacketPayload {
		public static final Type<RelicLinkStatePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "relic_link_state"));
		/**
		 * Same wire layout as the player list in AccuseBookStatePayload: a VarInt count, then a
		 * UUID and a 32-capped name for each entry.
		 */
		public static final StreamCodec<FriendlyByteBuf, RelicLinkStatePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					buf.writeVarInt(p.players.size());
					for (AccuseBookStatePayload.BookPlayerEntry e : p.players) {
						buf.writeUUID(e.id());
						buf.writeUtf(e.name(), 32);
					}
				},
				buf -> {
					int n = buf.readVarInt();
					List<AccuseBookStatePayload.BookPlayerEntry> list = new ArrayList<>(n);
					for (int i = 0; i < n; i++) list.add(new AccuseBookStatePayload.BookPlayerEntry(buf.readUUID(), buf.readUtf(32)));
					return new RelicLinkStatePayload(list);
				}
			);
		@Override public Type<RelicLinkStatePayload> type() { return TYPE; }
	}

	/** Client -> server: god-hand confirms link for selected player. */
	public record ConfirmRelicLinkPayload(UUID target) implements CustomPacketPayload {
		public static final Type<ConfirmRelicLinkPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "confirm_relic_link"));
		/**
		 * Sent after a RelicLinkStatePayload. The receiver rejects the sender's own UUID and any
		 * offline or eliminated target.
		 */
		public static final StreamCodec<FriendlyByteBuf, ConfirmRelicLinkPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUUID(p.target),
				buf -> new ConfirmRelicLinkPayload(buf.readUUID())
			);
		@Override public Type<ConfirmRelicLinkPayload> type() { return TYPE; }
	}

	// ---- Prosecution and smuggling ----

	/** Client -> server: player opens the prosecution panel. */
	public record OpenProsecutePayload() implements CustomPacketPayload {
		public static final Type<OpenProsecutePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "open_prosecute"));
		/**
		 * Carries no data. The reply is a ProsecuteStatePayload shaped by the sender's part in any
		 * pending case.
		 */
		public static final StreamCodec<FriendlyByteBuf, OpenProsecutePayload> CODEC =
			StreamCodec.unit(new OpenProsecutePayload());
		@Override public Type<OpenProsecutePayload> type() { return TYPE; }
	}

	/** Server -> client: prosecution state (idle vs pending-decision + scannable players). */
	public record ProsecuteStatePayload(boolean pendingPhase, int bribeTotal, List<ProsecuteEntry> players) implements CustomPacketPayload {
		/**
		 * friend is true when both players share a team in team mode. In solo mode the receiver
		 * always sends false.
		 */
		public record ProsecuteEntry(UUID id, String name, boolean friend) {}
		public static final Type<ProsecuteStatePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "prosecute_state"));
		public static final StreamCodec<FriendlyByteBuf, ProsecuteStatePayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					// bribeTotal is -1 in the suspect's view, and in the prosecutor's view until
					// the suspect has entered the room. As a VarInt a negative value still
					// round-trips but takes five bytes.
					buf.writeBoolean(p.pendingPhase);
					buf.writeVarInt(p.bribeTotal);
					buf.writeVarInt(p.players.size());
					for (ProsecuteEntry e : p.players) {
						buf.writeUUID(e.id());
						buf.writeUtf(e.name(), 32);
						buf.writeBoolean(e.friend());
					}
				},
				buf -> {
					boolean pending = buf.readBoolean();
					int bribe = buf.readVarInt();
					int n = buf.readVarInt();
					List<ProsecuteEntry> list = new ArrayList<>(n);
					for (int i = 0; i < n; i++) {
						list.add(new ProsecuteEntry(buf.readUUID(), buf.readUtf(32), buf.readBoolean()));
					}
					return new ProsecuteStatePayload(pending, bribe, list);
				}
			);
		@Override public Type<ProsecuteStatePayload> type() { return TYPE; }
	}

	/**
	 * Client -> server: dual-purpose. If the sender is the prosecutor of a pending case whose
	 * suspect has entered the room and target is that suspect, this is the decision (action).
	 * Otherwise the sender starts a prosecution against target (action ignored).
	 */
	public record ProsecuteActionPayload(UUID target, int action) implements CustomPacketPayload {
		public static final Type<ProsecuteActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "prosecute_action"));
		public static final StreamCodec<FriendlyByteBuf, ProsecuteActionPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> { buf.writeUUID(p.target); buf.writeVarInt(p.action); },
				buf -> new ProsecuteActionPayload(buf.readUUID(), buf.readVarInt())
			);
		@Override public Type<ProsecuteActionPayload> type() { return TYPE; }
	}

	/** Client -> server: open own smuggle bag; the bribe flag selects which bag. */
	public record OpenBagPayload(boolean bribe) implements CustomPacketPayload {
		public static final Type<OpenBagPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "open_bag"));
		public static final StreamCodec<FriendlyByteBuf, OpenBagPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeBoolean(p.bribe),
				buf -> new OpenBagPayload(buf.readBoolean())
			);
		@Override public Type<OpenBagPayload> type() { return TYPE; }
	}

	/** Server -> client: a smuggle bag was opened. */
	public record BagOpenPayload(boolean bribe) implements CustomPacketPayload {
		public static final Type<BagOpenPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "bag_open"));
		public static final StreamCodec<FriendlyByteBuf, BagOpenPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeBoolean(p.bribe),
				buf -> new BagOpenPayload(buf.readBoolean())
			);
		@Override public Type<BagOpenPayload> type() { return TYPE; }
	}

	/** Server -> client: this player's smuggle table + current batch countdown. */
	public record SmuggleSyncPayload(List<SmuggleEntry> own, List<SmuggleEntry> enemy, int batchRemainSeconds) implements CustomPacketPayload {
		public record SmuggleEntry(String itemId, int score) {}
		public static final Type<SmuggleSyncPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "smuggle_sync"));
		public static final StreamCodec<FriendlyByteBuf, SmuggleSyncPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					writeEntries(buf, p.own);
					writeEntries(buf, p.enemy);
					buf.writeVarInt(p.batchRemainSeconds);
				},
				buf -> new SmuggleSyncPayload(readEntries(buf), readEntries(buf), buf.readVarInt())
			);
		/**
		 * Writes a VarInt count, then each item id (cap 64) and its score as a VarInt.
		 */
		private static void writeEntries(FriendlyByteBuf buf, List<SmuggleEntry> list) {
			buf.writeVarInt(list.size());
			for (SmuggleEntry e : list) { buf.writeUtf(e.itemId(), 64); buf.writeVarInt(e.score()); }
		}
		/**
		 * Reads the exact layout writeEntries produces. n sizes the list before the loop fills it.
		 */
		private static List<SmuggleEntry> readEntries(FriendlyByteBuf buf) {
			int n = buf.readVarInt();
			List<SmuggleEntry> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) list.add(new SmuggleEntry(buf.readUtf(64), buf.readVarInt()));
			return list;
		}
		@Override public Type<SmuggleSyncPayload> type() { return TYPE; }
	}

	/** Server -> client: world loading progress. */
	public record LoadingProgressPayload(float progress, boolean show) implements CustomPacketPayload {
		public static final Type<LoadingProgressPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "loading_progress"));
		public static final StreamCodec<FriendlyByteBuf, LoadingProgressPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> { buf.writeFloat(p.progress); buf.writeBoolean(p.show); },
				buf -> new LoadingProgressPayload(buf.readFloat(), buf.readBoolean())
			);
		@Override public Type<LoadingProgressPayload> type() { return TYPE; }
	}

	/** Server -> client: current active task display text. */
	public record TaskSyncPayload(Component taskText) implements CustomPacketPayload {
		public static final Type<TaskSyncPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "task_sync"));
		public static final StreamCodec<FriendlyByteBuf, TaskSyncPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(buf, p.taskText()),
				buf -> new TaskSyncPayload(ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(buf))
			);
		@Override public Type<TaskSyncPayload> type() { return TYPE; }
	}

	/**
	 * Client -> server: double ban in lobby. Payload is a challenge id or "event:NAME".
	 * Each team may ban once; the same item cannot be banned twice.
	 */
	public record DoubleBanPayload(String challengeId) implements CustomPacketPayload {
		public static final Type<DoubleBanPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "double_ban"));
		public static final StreamCodec<FriendlyByteBuf, DoubleBanPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> buf.writeUtf(p.challengeId, 64),
				buf -> new DoubleBanPayload(buf.readUtf(64))
			);
		@Override public Type<DoubleBanPayload> type() { return TYPE; }
	}

	/** Client -> server: start the game manually. */
	public record StartGamePayload() implements CustomPacketPayload {
		public static final Type<StartGamePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "start_game"));
		/**
		 * A manual start bypasses the lobby vote. The receiver therefore requires gamemaster
		 * permission on a dedicated server and the LOBBY phase everywhere.
		 */
		public static final StreamCodec<FriendlyByteBuf, StartGamePayload> CODEC =
			StreamCodec.unit(new StartGamePayload());
		@Override public Type<StartGamePayload> type() { return TYPE; }
	}

	/** Client -> server: player requests to open the team chest. */
	public record OpenTeamChestPayload() implements CustomPacketPayload {
		public static final Type<OpenTeamChestPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "open_team_chest"));
		/**
		 * Carries no data. The receiver hands the sender to TeamChestManager.openFor without any
		 * phase or team check of its own.
		 */
		public static final StreamCodec<FriendlyByteBuf, OpenTeamChestPayload> CODEC =
			StreamCodec.unit(new OpenTeamChestPayload());
		@Override public Type<OpenTeamChestPayload> type() { return TYPE; }
	}

	/** Server -> all clients: score list. */
	public record ScoreSyncPayload(List<ScoreEntry> scores) implements CustomPacketPayload {
		/**
		 * One scoreboard row. team is NONE for lobby spectators in broadcastScores.
		 */
		public record ScoreEntry(String playerName, int score, GameStateManager.Team team) {}
		public static final Type<ScoreSyncPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("survival-contract", "score_sync"));
		public static final StreamCodec<FriendlyByteBuf, ScoreSyncPayload> CODEC =
			StreamCodec.of(
				(buf, p) -> {
					buf.writeInt(p.scores.size());
					for (ScoreEntry e : p.scores) {
						buf.writeUtf(e.playerName, 64);
						buf.writeInt(e.score);
						// The team travels as its enum constant name capped at 8 characters and is
						// rebuilt with Team.valueOf. Each team constant's name must fit that cap
						// and must exist in the client's Team enum.
						buf.writeUtf(e.team.name(), 8);
					}
				},
				buf -> {
					int n = buf.readInt();
					List<ScoreEntry> scores = new ArrayList<>(n);
					for (int i = 0; i < n; i++) {
						// valueOf needs the exact constant name the encoder wrote with name(), so
						// the team name is not case-folded on either side.
						scores.add(new ScoreEntry(buf.readUtf(64), buf.readInt(), GameStateManager.Team.valueOf(buf.readUtf(8))));
					}
					return new ScoreSyncPayload(scores);
				}
			);
		@Override public Type<ScoreSyncPayload> type() { return TYPE; }
	}

	// ================================================================
	// Registration
	// ================================================================

	/**
	 * Send the current three-stage lobby state to one player. Same logic as
	 * {@link #broadcastLobbyState(MinecraftServer)} but per-target.
	 */
	public static void sendLobbyState(ServerPlayer player) {
		// The vote threshold comes from the player's own server. The same need value is sent as
		// both confirmNeed and startNeed because the confirm and start stages share one threshold.
		GameStateManager gsm = GameStateManager.getInstance();
		int need = gsm.lobbyVoteNeeded(player.level().getServer());
		// The fields and their order match broadcastLobbyState, so a single player and the whole
		// server see the same lobby picture.
		ServerPlayNetworking.send(player, new LobbyStatePayload(
			gsm.getLobbyStage(),
			gsm.getLobbyConfirmCount(),
			need,
			gsm.getLobbyStartCount(),
			need,
			gsm.getPlayStyleKey(),
			gsm.getEnvoyCount(),
			gsm.getTerrainPreset().name(),
			gsm.getStyleOptions()
		));
	}

	/** Broadcast the three-stage lobby state (stage, vote progress, play-style) to all players. */
	public static void broadcastLobbyState(net.minecraft.server.MinecraftServer server) {
		// Builds one payload and sends that same instance to each online player, so all clients
		// get identical vote counts from a single snapshot.
		GameStateManager gsm = GameStateManager.getInstance();
		int need = gsm.lobbyVoteNeeded(server);
		LobbyStatePayload pkt = new LobbyStatePayload(
			gsm.getLobbyStage(),
			gsm.getLobbyConfirmCount(),
			need,
			gsm.getLobbyStartCount(),
			need,
			gsm.getPlayStyleKey(),
			gsm.getEnvoyCount(),
			gsm.getTerrainPreset().name(),
			gsm.getStyleOptions()
		);
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			ServerPlayNetworking.send(p, pkt);
		}
	}

	/**
	 * Server-side validation + application of a single challenge toggle.
	 */
	public static void applyChallengeToggle(net.minecraft.server.level.ServerPlayer player, String challengeId, boolean enabled) {
		// Steps run in a fixed order: the double-ban lock, the disease cap, the stowaway or team
		// fan-out, then the section-specific change and resync. Each early rejection still resyncs
		// the sender so the client GUI snaps back to the server state.
		GameStateManager gsm = GameStateManager.getInstance();

		// Team mode: a challenge the enemy team double-banned into this team cannot be turned off.
		if (!enabled && gsm.isTeamMode()) {
			// The lock only matters when a team-mode player tries to turn a challenge off.
			// Enabling, or solo play, skips this loop.
			com.dorvobex.game.GameStateManager.Team myTeam = gsm.getPlayerTeam(player.getUUID());
			for (java.util.Map.Entry<com.dorvobex.game.GameStateManager.Team, String> ban : gsm.getTeamBans().entrySet()) {
				if (!ban.getValue().equals(challengeId)) continue;
				// A ban entry keyed by team T holds the item T forced onto the other team. An
				// entry RED -> "x" therefore locks BLUE: a BLUE player trying to disable "x" is
				// refused, while RED players are not affected.
				com.dorvobex.game.GameStateManager.Team lockedTeam =
					(ban.getKey() == com.dorvobex.game.GameStateManager.Team.RED)
						? com.dorvobex.game.GameStateManager.Team.BLUE
						: com.dorvobex.game.GameStateManager.Team.RED;
				if (myTeam == lockedTeam) {
					player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.double_ban_rule_locked"));
					sendSync(player);
					return;
				}
			}
		}

		// affected collects every player whose view must be resynced. It starts with the sender
		// and grows as the toggle spreads.
		List<net.minecraft.server.level.ServerPlayer> affected = new ArrayList<>();
		affected.add(player);

		// Enforce max 3 disease challenges per player (only applies when enabling a disease)
		if (enabled) {
			// Only challenges in the "disease" section count toward the cap. A player who already
			// holds this challenge skips the count, so re-enabling an owned one is never refused.
			// With three diseases held, enabling a fourth is refused and the sender resynced.
			com.dorvobex.challenge.Challenge disCh = ChallengeManager.getInstance().getChallenge(challengeId);
			if (disCh != null && "disease".equals(disCh.getSection())) {
				if (!ChallengeManager.getInstance().getPlayerChallenges(player.getUUID()).contains(challengeId)) {
					int diseaseCnt = 0;
					for (String rid : ChallengeManager.getInstance().getPlayerChallenges(player.getUUID())) {
						com.dorvobex.challenge.Challenge dc = ChallengeManager.getInstance().getChallenge(rid);
						if (dc != null && "disease".equals(dc.getSection())) diseaseCnt++;
					}
					if (diseaseCnt >= 3) {
						player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.disease_max"));
						sendSync(player);
						return;
					}
				}
			}
		}

		// In stowaway each online player except lobby spectators gets the same toggle, so the
		// challenge set is shared by all participants.
		if (gsm.isStowaway()) {
			for (net.minecraft.server.level.ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
				if (gsm.isLobbySpectator(p.getUUID())) continue;
				if (enabled) {
					ChallengeManager.getInstance().enableChallenge(p.getUUID(), challengeId);
				} else {
					ChallengeManager.getInstance().disableChallenge(p.getUUID(), challengeId);
				}
				// contains is a linear scan that keeps affected free of duplicates, so no player
				// is synced twice.
				if (!affected.contains(p)) affected.add(p);
			}
		}

		// In team mode the toggle is applied by UUID to each member the team reports. Only online
		// players found on the same team are added to affected for a resync.
		if (gsm.isTeamMode()) {
			com.dorvobex.game.GameStateManager.Team myTeam = gsm.getPlayerTeam(player.getUUID());
			// A player on neither RED nor BLUE, such as NONE, gets no team fan-out and falls
			// through to the per-player change below.
			if (myTeam == com.dorvobex.game.GameStateManager.Team.RED || myTeam == com.dorvobex.game.GameStateManager.Team.BLUE) {
				for (UUID pid : gsm.getTeamMembers(myTeam)) {
					if (enabled) {
						ChallengeManager.getInstance().enableChallenge(pid, challengeId);
					} else {
						ChallengeManager.getInstance().disableChallenge(pid, challengeId);
					}
				}
				for (net.minecraft.server.level.ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
					if (gsm.getPlayerTeam(p.getUUID()) == myTeam && !affected.contains(p)) {
						affected.add(p);
					}
				}
			}
		}

		com.dorvobex.challenge.Challenge secCh = ChallengeManager.getInstance().getChallenge(challengeId);
		// Environment challenges are global rule flags. Their base score is added to or taken from
		// every online player only when the flag actually changes state.
		if (secCh != null && "environment".equals(secCh.getSection())) {
			// wasActive is read before setRuleActive so that scores move only on a real flip. With
			// a base score of 5, turning an inactive rule on adds 5 to each online player, and a
			// repeated "on" leaves the scores alone.
			boolean wasActive = gsm.isRuleActive(challengeId);
			gsm.setRuleActive(challengeId, enabled);
			int bonus = secCh.getBaseScore();
			// No score moves under Civilization or when the base score is 0, but the flag itself
			// is still updated above.
			if (bonus != 0 && !gsm.isCivilization() && wasActive != enabled) {
				for (net.minecraft.server.level.ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
					if (enabled) GameStateManager.getInstance().addScore(p.getUUID(), bonus);
					else GameStateManager.getInstance().deductScore(p.getUUID(), bonus);
				}
			}
			// A global flag changes everyone's view, so each online player is resynced. sendSync
			// reads environment entries from isRuleActive, not from per-player selections.
			for (net.minecraft.server.level.ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
				sendSync(p);
			}
		} else {
			// Non-environment challenges are also recorded in the sender's own selection, on top
			// of any stowaway or team fan-out above.
			if (enabled) {
				ChallengeManager.getInstance().enableChallenge(player.getUUID(), challengeId);
			} else {
				ChallengeManager.getInstance().disableChallenge(player.getUUID(), challengeId);
			}
			// Ids starting with "rule_" also act as global flags. The flag is set, gamerules are
			// pushed to every level and everyone is resynced. Other ids only resync the affected
			// players.
			if (challengeId.startsWith("rule_")) {
				gsm.setRuleActive(challengeId, enabled);
				applyRuleGamerules(player.level().getServer(), challengeId, enabled);
				for (net.minecraft.server.level.ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
					sendSync(p);
				}
			} else {
				for (net.minecraft.server.level.ServerPlayer p : affected) {
					sendSync(p);
				}
			}
		}
	}

	/**
	 * Double-ban validation: in team mode on the lobby page, each team may ban one item,
	 * which is applied to the enemy team. Duplicate items are rejected.
	 * Accepts a challenge id OR "event:NAME".
	 */
	public static void applyDoubleBan(net.minecraft.server.level.ServerPlayer player, String challengeId) {
		// Outside team mode or outside the lobby the request is ignored apart from resyncing the
		// sender, so a stale client button snaps back.
		GameStateManager gsm = GameStateManager.getInstance();
		if (!gsm.isTeamMode() || gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) {
			sendSync(player);
			return;
		}

		// If event ban: validate name
		if (challengeId.startsWith("event:")) {
			// An event ban must name an existing RandomEventManager.EventType, because valueOf
			// throws IllegalArgumentException for any other suffix and the request is dropped.
			// Plain challenge ids are not checked here.
			try {
				com.dorvobex.event.RandomEventManager.EventType.valueOf(challengeId.substring("event:".length()));
			} catch (IllegalArgumentException e) {
				DorvoBex.LOGGER.warn("Double ban: unknown event '{}'", challengeId);
				sendSync(player);
				return;
			}
		}

		// An item can only be banned once across both teams
		boolean dup = gsm.getTeamBans().containsValue(challengeId);
		// Each team can only ban once - do not allow a second time
		com.dorvobex.game.GameStateManager.Team chooserTeam = gsm.getPlayerTeam(player.getUUID());
		// A player with no team counts as not having chosen, but then fails the RED/BLUE check
		// below and nothing is stored. Example: once RED bans "x", BLUE banning "x" is a duplicate
		// and RED banning anything else is a second choice, so both are ignored apart from the
		// resync.
		boolean alreadyChosen = chooserTeam != null && gsm.getTeamBans().containsKey(chooserTeam);
		if (!dup && !alreadyChosen) {
			com.dorvobex.game.GameStateManager.Team myTeam = chooserTeam;
			if (myTeam == com.dorvobex.game.GameStateManager.Team.RED || myTeam == com.dorvobex.game.GameStateManager.Team.BLUE) {
				com.dorvobex.game.GameStateManager.Team enemy =
					myTeam == com.dorvobex.game.GameStateManager.Team.RED
						? com.dorvobex.game.GameStateManager.Team.BLUE
						: com.dorvobex.game.GameStateManager.Team.RED;

				// The ban is stored under the chooser's team, while its effect lands on the other
				// colour. applyChallengeToggle and sendSync read it back under the same
				// convention.
				gsm.setTeamBan(myTeam, challengeId);

				// An event ban is only recorded here and enables nothing per player. A challenge
				// ban is forced on at once for each member of the enemy team.
				if (challengeId.startsWith("event:")) {
					DorvoBex.LOGGER.info("Double ban: team {} banned event '{}' into team {}", myTeam, challengeId.substring("event:".length()), enemy);
				} else {
					for (UUID pid : gsm.getTeamMembers(enemy)) {
						com.dorvobex.challenge.ChallengeManager.getInstance().enableChallenge(pid, challengeId);
					}
					DorvoBex.LOGGER.info("Double ban: team {} banned '{}' into team {}", myTeam, challengeId, enemy);
				}
			}
		}

		// Everyone is resynced whether the ban was accepted or not, because both teams display
		// myBan and enemyBan.
		for (net.minecraft.server.level.ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
			sendSync(p);
		}
	}

	/**
	 * Toggle an event. Not allowed outside the lobby, nor for an event that was double-banned.
	 */
	public static void applyEventToggle(net.minecraft.server.level.ServerPlayer player, String eventName, boolean enabled) {
		GameStateManager gsm = GameStateManager.getInstance();
		// Not allowed to toggle during gameplay
		if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) {
			// Outside the lobby the sender gets an explanatory message and no resync.
			player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.no_change_event_in_game"));
			return;
		}
		// Once ban-selected, cannot be changed
		if (gsm.getTeamBans().containsValue("event:" + eventName)) {
			// A banned event is matched by "event:" plus its name, the same form applyDoubleBan
			// stores, and cannot be toggled by either team.
			player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.event_double_banned"));
			sendSync(player);
			return;
		}
		// valueOf here only checks that the name exists. An unknown name is logged and the toggle
		// skipped, yet the sender is still resynced below.
		try {
			RandomEventManager.EventType.valueOf(eventName);
			gsm.applyPlayerEventToggle(player.getUUID(), eventName, enabled);
		} catch (IllegalArgumentException e) {
			DorvoBex.LOGGER.warn("Unknown event: {}", eventName);
		}
		sendSync(player);
	}

	/** Set profession from client selection. Locked to NONE in stowaway mode; jester is disabled in civilization. */
	public static void applyProfessionSelect(net.minecraft.server.level.ServerPlayer player, String professionKey) {
		// Stowaway forces NONE whatever was asked. Civilization forces NONE only for JESTER,
		// matched ignoring case. Otherwise the key is upper-cased and must be a Profession name;
		// an unknown key is logged and the stored profession is left as it was.
		ProfessionManager pm = ProfessionManager.getInstance();
		if (GameStateManager.getInstance().isStowaway()) {
			pm.setPlayerProfession(player.getUUID(), ProfessionManager.Profession.NONE);
			player.sendSystemMessage(Component.translatable("survival-contract.msg.stowaway_profession_locked"));
			return;
		}
		if (GameStateManager.getInstance().isCivilization() && "JESTER".equalsIgnoreCase(professionKey)) {
			pm.setPlayerProfession(player.getUUID(), ProfessionManager.Profession.NONE);
			player.sendSystemMessage(Component.translatable("survival-contract.msg.civ_jester_disabled"));
			return;
		}
		try {
			ProfessionManager.Profession prof = ProfessionManager.Profession.valueOf(professionKey.toUpperCase());
			pm.setPlayerProfession(player.getUUID(), prof);
		} catch (IllegalArgumentException e) {
			DorvoBex.LOGGER.warn("Unknown profession: {}", professionKey);
		}
	}

	/** Apply gamerules to all levels for rule challenges. */
	private static void applyRuleGamerules(net.minecraft.server.MinecraftServer server, String ruleId, boolean enabled) {
		// A null server does nothing. Each level's own GameRules is updated so all dimensions
		// change together. Ids other than rule_pvp and rule_keep_inventory, for example
		// rule_night_vision, change no gamerule.
		if (server == null) return;
		for (ServerLevel level : server.getAllLevels()) {
			GameRules rules = level.getGameRules();
			switch (ruleId) {
				case "rule_pvp" -> rules.set(GameRules.PVP, enabled, server);
				case "rule_keep_inventory" -> rules.set(GameRules.KEEP_INVENTORY, enabled, server);
			}
		}
	}

	/** Apply all currently enabled rule gamerules. */
	public static void applyAllRuleGamerules(net.minecraft.server.MinecraftServer server) {
		// Writes both gamerule-backed rules from their stored flags, false as well as true, so
		// each level ends up matching GameStateManager whichever value the flags hold.
		GameStateManager gsm = GameStateManager.getInstance();
		applyRuleGamerules(server, "rule_pvp", gsm.isRuleActive("rule_pvp"));
		applyRuleGamerules(server, "rule_keep_inventory", gsm.isRuleActive("rule_keep_inventory"));
	}

	/**
	 * Play-style switching is allowed in the LOBBY, and also mid-game during PLAYING — gated by
	 * {@link #canSwitchPlayStyle(net.minecraft.server.level.ServerPlayer)} (GM/op only mid-game).
	 */
	public static boolean isPlayStyleSwitchPhase() {
		// True only in LOBBY or PLAYING. It ignores who is asking; canSwitchPlayStyle adds the
		// per-player check.
		GameStateManager.GamePhase phase = GameStateManager.getInstance().getCurrentPhase();
		return phase == GameStateManager.GamePhase.LOBBY || phase == GameStateManager.GamePhase.PLAYING;
	}

	/**
	 * Whether this player may switch the play style right now: always while in the LOBBY (anyone
	 * can pick before/at game start). Once PLAYING has begun, only a Game Master (operator) may
	 * switch. A null player (console/server side) is treated as authorized.
	 */
	public static boolean canSwitchPlayStyle(net.minecraft.server.level.ServerPlayer player) {
		// Checks run in order: the lobby allows anyone, any phase other than PLAYING refuses, and
		// PLAYING then requires gamemaster permission. Any exception from the permission lookup
		// counts as a refusal.
		GameStateManager.GamePhase phase = GameStateManager.getInstance().getCurrentPhase();
		if (phase == GameStateManager.GamePhase.LOBBY) return true;
		if (phase != GameStateManager.GamePhase.PLAYING) return false;
		if (player == null) return true;
		try {
			return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Apply a play-style switch. Works in the LOBBY and mid-game (PLAYING); should be gated by
	 * {@link #canSwitchPlayStyle}. Addon styles are looked up by id first ({@link
	 * PlayStyleRegistry#byId}); otherwise the key selects a built-in style.
	 * <ul>
	 *   <li>Leaving an addon style fires its {@code onGameEnd}.</li>
	 *   <li>Selecting an addon style resets its options to their defaults; mid-game its
	 *       {@code onGameStart} fires with the online non-spectator players.</li>
	 *   <li>GODS_LIES needs SOLO mode; CIVILIZATION and addons that force team mode need TEAMS.</li>
	 * </ul>
	 * Syncs all players and broadcasts scores afterwards.
	 */
	public static boolean applyPlayStyle(net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerPlayer player, String styleKey) {
		if (server == null) return false;
		GameStateManager gsm = GameStateManager.getInstance();
		// A null key is treated as "", which reaches the NORMAL default unless an addon is
		// registered under that id.
		String raw = styleKey == null ? "" : styleKey;
		// Captured before anything changes, so whether the addon's onGameStart runs depends on the
		// phase at the moment of the switch.
		boolean playing = gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING;

		// 1) Look up addon by id.
		ScPlayStyleProvider addon = PlayStyleRegistry.byId(raw);
		// Built-in keys are compared upper-cased, so "gods_lies" selects GODS_LIES. The addon
		// lookup above used the raw string.
		String key = raw.toUpperCase();

		// 2) Game mode gates.
		if (addon == null) {
			// A failed gate still resyncs everyone so the client's selection reverts. It returns
			// false without touching the current style or its addon lifecycle.
			if ("GODS_LIES".equals(key) && gsm.getGameMode() != GameStateManager.GameMode.SOLO) {
				notifyPlayer(player, Component.translatable("survival-contract.msg.godslies_solo_only"));
				syncAfterStyleSwitch(server, gsm);
				return false;
			}
			if ("CIVILIZATION".equals(key) && gsm.getGameMode() != GameStateManager.GameMode.TEAMS) {
				notifyPlayer(player, Component.translatable("survival-contract.msg.civ_team_only"));
				syncAfterStyleSwitch(server, gsm);
				return false;
			}
		} else {
			// Generic forced-team gate: if the provider declares forceTeamMode and we are not in
			// a team match, refuse cleanly instead of running with a half-set mode.
			if (addon.forceTeamMode() && gsm.getGameMode() != GameStateManager.GameMode.TEAMS) {
				// The message embeds a translatable component built from the addon's display-name
				// key so the refusal names the addon.
				notifyPlayer(player, Component.translatable(
					"survival-contract.msg.addon_team_only",
					Component.translatable(
						addon.displayNameKey(),
						addon.displayNameFallback())));
				syncAfterStyleSwitch(server, gsm);
				return false;
			}
		}

		// 3) Tear down the old addon lifecycle if we are leaving it.
		ScPlayStyleProvider previous = gsm.getAddonProvider();
		// The previous addon's onGameEnd fires when moving to a built-in style or to a different
		// addon id, compared ignoring case. Reselecting the same addon does not end it.
		if (previous != null && (addon == null || !previous.id().equalsIgnoreCase(addon.id()))) {
			previous.onGameEnd(server);
		}

		// 4) Apply the new style.
		if (addon != null) {
			// Selecting an addon also clears God's Lies state and replaces an unlimited (negative)
			// duration with 120 minutes before the options are reset.
			gsm.selectAddonStyle(addon.id());
			gsm.resetGodsLies();
			if (gsm.getGameDurationMinutes() < 0) gsm.setGameDurationMinutes(120);
			// Reset style options to the addon's defaults.
			gsm.clearStyleOptions();
			// Options are cleared first and then seeded from each declared default, so keys left
			// by an earlier addon do not carry over. This reset also happens when the same addon
			// is reselected.
			for (StyleOption opt : addon.options()) {
				gsm.setStyleOption(opt.key(), opt.defaultValue());
			}
			// The addon's name is turned into a plain string on the server before being embedded
			// in the broadcast message.
			String addonName = Component.translatable(addon.displayNameKey(), addon.displayNameFallback()).getString();
			broadcastAll(server, Component.translatable("survival-contract.msg.playstyle_switched", addonName));
			// onGameStart fires here only when the switch happens during PLAYING. A lobby
			// selection only records the style and its options.
			if (playing) startAddonMidGame(server, gsm, addon);
		} else {
			switch (key) {
				case "GODS_LIES" -> {
					gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
					gsm.resetGodsLies();
					// Switching to God's Lies always resets the envoy count to 1, discarding any
					// earlier choice.
					gsm.setEnvoyCount(1);
					broadcastAll(server, Component.translatable("survival-contract.msg.playstyle_godslies"));
				}
				case "STOWAWAY" -> {
					gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
					gsm.resetGodsLies();
					// The duration receiver refuses -1 under Stowaway and Civilization, so a
					// negative duration already stored is replaced by 120 when either of those
					// styles is chosen.
					if (gsm.getGameDurationMinutes() < 0) gsm.setGameDurationMinutes(120);
					broadcastAll(server, Component.translatable("survival-contract.msg.playstyle_stowaway"));
				}
				case "CIVILIZATION" -> {
					gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
					gsm.resetGodsLies();
					if (gsm.getGameDurationMinutes() < 0) gsm.setGameDurationMinutes(120);
					broadcastAll(server, Component.translatable("survival-contract.msg.playstyle_civilization"));
				}
				// Any key not matched above, including "NORMAL" and "", lands here and selects
				// NORMAL, clearing God's Lies state.
				default -> {
					gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
					gsm.resetGodsLies();
					broadcastAll(server, Component.translatable("survival-contract.msg.playstyle_normal"));
				}
			}
		}

		// A successful switch ends with the same full resync as the refusals, so clients always
		// see the outcome.
		syncAfterStyleSwitch(server, gsm);
		return true;
	}

	/**
	 * Fire {@code onGameStart} for the activated addon mid-PLAYING: clear the final goal, assign
	 * missing teams in team mode, and reset every non-spectator player's profession to NONE.
	 */
	private static void startAddonMidGame(net.minecraft.server.MinecraftServer server,
		                                  GameStateManager gsm, ScPlayStyleProvider provider) {
		// Sets the final goal to null before the addon takes over mid-game.
		gsm.setCurrentFinalGoal(null);

		// Team handling: fill in players without a team.
		if (gsm.isTeamMode()) {
			// In team mode TeamManager.assignMissing runs before participants are collected, so
			// team data is settled by the time onGameStart sees the players.
			TeamManager.getInstance().assignMissing(server);
		}

		// Provider-driven hook: collect participants (non-spectators).
		java.util.List<net.minecraft.server.level.ServerPlayer> participants = new java.util.ArrayList<>();
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			// isSpectator is the vanilla spectator game mode, not the lobby-spectator flag. Each
			// other online player has their profession reset to NONE and is passed to onGameStart.
			if (p.isSpectator()) continue;
			com.dorvobex.profession.ProfessionManager.getInstance().setPlayerProfession(
				p.getUUID(), com.dorvobex.profession.ProfessionManager.Profession.NONE);
			participants.add(p);
		}
		provider.onGameStart(server, participants);

		DorvoBex.LOGGER.info("Addon play style '{}' started mid-game with {} participants.",
			provider.id(), participants.size());
	}

	/** Push full sync (lobby state + scores) after any play-style mutation. */
	private static void syncAfterStyleSwitch(net.minecraft.server.MinecraftServer server, GameStateManager gsm) {
		// Lobby state is pushed only while in LOBBY. Mid-game, the challenge sync and the score
		// broadcast go out alone.
		boolean lobby = gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY;
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			sendSync(p);
			if (lobby) sendLobbyState(p);
		}
		broadcastScores(server);
	}

	private static void notifyPlayer(net.minecraft.server.level.ServerPlayer player, net.minecraft.network.chat.Component msg) {
		// A null player means no chat target, for example a caller without a player, so the
		// message is dropped.
		if (player != null) player.sendSystemMessage(msg);
	}

	private static void broadcastAll(net.minecraft.server.MinecraftServer server, net.minecraft.network.chat.Component msg) {
		// Sends the same component to each online player as a system message.
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			p.sendSystemMessage(msg);
		}
	}

	public static void register() {
		// Registers codecs for each direction first, then the server receivers. The serverbound
		// list covers every type that has a receiver below, and the clientbound list covers every
		// type this class sends.
		DorvoBex.LOGGER.info("Registering networking payloads...");

		// Serverbound
		PayloadTypeRegistry.serverboundPlay().register(OpenChallengeBookPayload.TYPE, OpenChallengeBookPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ChallengeTogglePayload.TYPE, ChallengeTogglePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ChallengeValuePayload.TYPE, ChallengeValuePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ProfessionSelectPayload.TYPE, ProfessionSelectPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(EventTogglePayload.TYPE, EventTogglePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ChallengeSyncRequestPayload.TYPE, ChallengeSyncRequestPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SetGameModePayload.TYPE, SetGameModePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SetFinalGoalPayload.TYPE, SetFinalGoalPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(GameDurationPayload.TYPE, GameDurationPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(EventIntervalPayload.TYPE, EventIntervalPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SetDeathPenaltyPayload.TYPE, SetDeathPenaltyPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(DoubleBanPayload.TYPE, DoubleBanPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(StartGamePayload.TYPE, StartGamePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(OpenTeamChestPayload.TYPE, OpenTeamChestPayload.CODEC);

		PayloadTypeRegistry.serverboundPlay().register(LobbyVotePayload.TYPE, LobbyVotePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SetPlayStylePayload.TYPE, SetPlayStylePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SetTerrainPresetPayload.TYPE, SetTerrainPresetPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(StyleOptionPayload.TYPE, StyleOptionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SetEnvoyCountPayload.TYPE, SetEnvoyCountPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(OpenAccuseBookPayload.TYPE, OpenAccuseBookPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(AccuseActionPayload.TYPE, AccuseActionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(EnvoyDeductPayload.TYPE, EnvoyDeductPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(UseRelicPayload.TYPE, UseRelicPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ConfirmRelicLinkPayload.TYPE, ConfirmRelicLinkPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(UseTaskRefreshPayload.TYPE, UseTaskRefreshPayload.CODEC);
		// Prosecution and smuggling
		PayloadTypeRegistry.serverboundPlay().register(OpenProsecutePayload.TYPE, OpenProsecutePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ProsecuteActionPayload.TYPE, ProsecuteActionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(OpenBagPayload.TYPE, OpenBagPayload.CODEC);

		// Clientbound
		PayloadTypeRegistry.clientboundPlay().register(ChallengeSyncPayload.TYPE, ChallengeSyncPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(TaskSyncPayload.TYPE, TaskSyncPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ScoreSyncPayload.TYPE, ScoreSyncPayload.CODEC);

		PayloadTypeRegistry.clientboundPlay().register(LobbyStatePayload.TYPE, LobbyStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(AccuseBookStatePayload.TYPE, AccuseBookStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(RelicLinkStatePayload.TYPE, RelicLinkStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ProsecuteStatePayload.TYPE, ProsecuteStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SmuggleSyncPayload.TYPE, SmuggleSyncPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(BagOpenPayload.TYPE, BagOpenPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(LoadingProgressPayload.TYPE, LoadingProgressPayload.CODEC);

		// Server receivers
		ServerPlayNetworking.registerGlobalReceiver(ChallengeTogglePayload.TYPE, (payload, context) -> {
			// Only allow challenge toggle in lobby phase
			if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.LOBBY) {
				// Outside the lobby the packet is dropped without resyncing the sender.
				return;
			}
			// Addon style: only pvp/night_vision/keep_inventory rules may be toggled
			if (GameStateManager.getInstance().isAddon() && !Set.of("rule_pvp", "rule_night_vision", "rule_keep_inventory").contains(payload.challengeId())) {
				// With an addon style active, only these three rule ids pass. Any other id is
				// dropped silently before applyChallengeToggle runs.
				return;
			}
			applyChallengeToggle(context.player(), payload.challengeId(), payload.enabled());
		});

		ServerPlayNetworking.registerGlobalReceiver(ChallengeValuePayload.TYPE, (payload, context) -> {
			// Only allow value changes in lobby phase
			if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.LOBBY) {
				return;
			}
			// Clamp customizable challenge values to [10, 90]; inv_slot_lock accepts 9 or 27, otherwise 18
			com.dorvobex.challenge.Challenge c = ChallengeManager.getInstance().getChallenge(payload.challengeId());
			// For example, 5 is stored as 10, 120 as 90, and 12 for inv_slot_lock as 18. Unknown
			// ids and non-customizable challenges change nothing but still trigger the resync
			// below.
			if (c != null && "inv_slot_lock".equals(payload.challengeId())) {
				int v = payload.newValue();
				c.setCustomValue((v == 27 || v == 9) ? v : 18);
			} else if (c != null && c.isCustomizable()) {
				int v = Math.max(10, Math.min(90, payload.newValue()));
				c.setCustomValue(v);
			}
			// The value is set on the Challenge object that sendSync reads for every player, so
			// each online player is resynced.
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
				sendSync(p);
			}
		});

		ServerPlayNetworking.registerGlobalReceiver(ProfessionSelectPayload.TYPE, (payload, context) -> {
			// Only allow profession select in lobby phase
			if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.LOBBY) {
				return;
			}
			// Addon styles have no professions
			if (GameStateManager.getInstance().isAddon()) {
				// Under an addon style profession picks are dropped without reply.
				return;
			}
			applyProfessionSelect(context.player(), payload.professionKey());
			// The sender is resynced even when applyProfessionSelect forced NONE or rejected the
			// key, so the GUI shows the profession actually stored.
			sendSync(context.player());
		});

		ServerPlayNetworking.registerGlobalReceiver(EventTogglePayload.TYPE, (payload, context) -> {
			// Only allow event toggle in lobby phase
			if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.LOBBY) {
				return;
			}
			// applyEventToggle repeats its own phase check and handles ban locks, name checks and
			// the resync.
			applyEventToggle(context.player(), payload.eventName(), payload.enabled());
		});

		ServerPlayNetworking.registerGlobalReceiver(ChallengeSyncRequestPayload.TYPE, (payload, context) -> {
			// Answered in any phase, and the lobby state is sent even outside the lobby. A client
			// can use this to rebuild its whole view.
			sendSync(context.player());
			sendLobbyState(context.player());
		});

		ServerPlayNetworking.registerGlobalReceiver(SetGameModePayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			// Gamemasters may change the mode in any phase, everyone else only in the lobby.
			if (!player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER)
					&& GameStateManager.getInstance().getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) {
				return;
			}
			try {
				// An unknown mode key makes valueOf throw, and the catch at the end swallows it,
				// leaving everything unchanged with no reply.
				com.dorvobex.game.GameStateManager.GameMode mode =
					com.dorvobex.game.GameStateManager.GameMode.valueOf(payload.modeKey().toUpperCase());
				com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
				// God's lies is always solo - reject team mode
				if (mode == com.dorvobex.game.GameStateManager.GameMode.TEAMS && gsm.isGodsLies()) {
					player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies_solo_only_detail"));
					return;
				}
				// Per-player challenge selections are reset only on a real mode change. Teams are
				// reshuffled or cleared on every accepted request, even when the mode stays the
				// same.
				boolean modeChanged = gsm.getGameMode() != mode;
				gsm.setGameMode(mode);
				if (modeChanged) {
					com.dorvobex.challenge.ChallengeManager.getInstance().resetAllPlayers();
				}
				if (mode == com.dorvobex.game.GameStateManager.GameMode.TEAMS) {
					com.dorvobex.team.TeamManager.getInstance().randomizeTeams(context.server());
				} else {
					com.dorvobex.team.TeamManager.getInstance().clearTeams(context.server());
				}
				for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
					sendSync(p);
				}
				// Scores are broadcast because each score row carries the player's team, which may
				// just have changed.
				broadcastScores(context.server());
			} catch (IllegalArgumentException ignored) {}
		});

		ServerPlayNetworking.registerGlobalReceiver(SetFinalGoalPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			if (!player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER)
					&& GameStateManager.getInstance().getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) {
				return;
			}
			try {
				// RANDOM sets the random flag and leaves the current goal untouched. A named goal
				// is stored and the random flag cleared. sendSync reports the random flag ahead of
				// any stored goal.
				if ("RANDOM".equalsIgnoreCase(payload.goalKey())) {
					com.dorvobex.game.GameStateManager.getInstance().setRandomFinalGoal(true);
				} else {
					com.dorvobex.game.GameStateManager.FinalGoal goal =
						com.dorvobex.game.GameStateManager.FinalGoal.valueOf(payload.goalKey().toUpperCase());
					com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
					gsm.setCurrentFinalGoal(goal);
					gsm.setRandomFinalGoal(false);
				}
			} catch (IllegalArgumentException ignored) {}
		});

		// Lobby duration selection
		ServerPlayNetworking.registerGlobalReceiver(GameDurationPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			if (com.dorvobex.game.GameStateManager.getInstance().getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) return;
			// Unlimited is not allowed in stowaway / civilization playstyles.
			int m = payload.minutes();
			// -1 means unlimited and is refused with a message under Stowaway or Civilization.
			if ((com.dorvobex.game.GameStateManager.getInstance().isStowaway() || com.dorvobex.game.GameStateManager.getInstance().isCivilization()) && m == -1) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.no_unlimited_duration"));
				return;
			}
			// Other values are ignored, so 45 leaves the duration as it was, but every online
			// player is still resynced below.
			if (m == -1 || m == 30 || m == 60 || m == 90 || m == 120) {
				com.dorvobex.game.GameStateManager.getInstance().setGameDurationMinutes(m);
			}
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) sendSync(p);
		});

		// Event interval adjustment
		ServerPlayNetworking.registerGlobalReceiver(EventIntervalPayload.TYPE, (payload, context) -> {
			// Only allow event interval adjust in lobby phase
			if (com.dorvobex.game.GameStateManager.getInstance().getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) {
				return;
			}
			// An IllegalArgumentException from adjustEventInterval is swallowed. Intervals are
			// shared, so everyone is resynced either way.
			try {
				com.dorvobex.game.GameStateManager.getInstance()
					.adjustEventInterval(payload.eventId(), payload.isMin(), payload.delta());
			} catch (IllegalArgumentException ignored) {}
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) sendSync(p);
		});

		// Death penalty policy selection (lobby only)
		ServerPlayNetworking.registerGlobalReceiver(SetDeathPenaltyPayload.TYPE, (payload, context) -> {
			if (com.dorvobex.game.GameStateManager.getInstance().getCurrentPhase()
					!= com.dorvobex.game.GameStateManager.GamePhase.LOBBY) return;
			int v = payload.value();
			// 3 or -1, for example, are ignored, yet everyone is still resynced.
			if (v >= 0 && v <= 2) {
				com.dorvobex.game.GameStateManager.getInstance().setDeathPenalty(v);
			}
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) sendSync(p);
		});

		ServerPlayNetworking.registerGlobalReceiver(DoubleBanPayload.TYPE, (payload, context) -> {
			// Only allow double ban in lobby phase
			if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.LOBBY) {
				return;
			}
			// The phase is already known to be LOBBY here. applyDoubleBan still checks team mode
			// and rechecks the phase itself.
			applyDoubleBan(context.player(), payload.challengeId());
		});

		ServerPlayNetworking.registerGlobalReceiver(OpenTeamChestPayload.TYPE, (payload, context) -> {
			// Opened in any phase; this receiver applies no checks of its own.
			TeamChestManager.getInstance().openFor(context.player());
		});

		ServerPlayNetworking.registerGlobalReceiver(StartGamePayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			// A manual start skips the lobby vote, so on a dedicated server only gamemasters may send
			// it; in single player the client self-test sends it.
			if (player.level().getServer().isDedicatedServer()
					&& !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;
			// The game can only be started from the lobby phase
			if (GameStateManager.getInstance().getCurrentPhase() == GameStateManager.GamePhase.LOBBY) {
				// Any exception from startGame is caught and logged with its stack trace, and only
				// the sender gets the failure message.
				LobbyManager lobbyManager = LobbyManager.getInstance();
				try {
					lobbyManager.startGame(player.level().getServer());
				} catch (Exception e) {
					DorvoBex.LOGGER.error("[Network] startGame failed", e);
					player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.arena_create_failed"));
				}
			} else {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.game_already_running"));
			}
		});

		// Lobby three-stage vote. Action 0 = confirm, 1 = start, 2 = return to selection (only
		// once stage >= 1). Each step needs lobbyVoteNeeded votes. Lobby spectators cannot vote.
		ServerPlayNetworking.registerGlobalReceiver(LobbyVotePayload.TYPE, (payload, context) -> {
			// The three votes run confirm (stage 0), then start (stage 1), with back returning
			// from stage 1 to 0. Outside the lobby, and for lobby spectators, nothing is counted.
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) {
				return;
			}
			if (gsm.isLobbySpectator(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.spectator_no_vote"));
				return;
			}
			int need = gsm.lobbyVoteNeeded(context.server());
			if (payload.action() == 0) {
				// Stage 0 only: after stage goes to 1, clicking confirm again does nothing
				if (gsm.getLobbyStage() >= 1) return;
				// registerLobbyConfirm returns the current confirm count. When it reaches need,
				// the stage moves to 1 and all players are told. With need at 3, the packet that
				// brings the count to 3 flips the stage.
				int count = gsm.registerLobbyConfirm(player.getUUID());
				if (count >= need) {
					gsm.setLobbyStage(1);
					for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
						p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.all_confirmed_start"));
					}
				}
				broadcastLobbyState(context.server());
			} else if (payload.action() == 1) {
				// Start votes before stage 1 are refused with a message, so nobody can skip the
				// confirm round.
				if (gsm.getLobbyStage() < 1) {
					player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.wait_all_ready"));
					return;
				}
				// Reaching need starts the game at once. Below need, only the sender gets a count
				// message such as 2 of 3, and the new count is broadcast.
				int count = gsm.registerLobbyStart(player.getUUID());
				if (count >= need) {
					LobbyManager lobbyManager = LobbyManager.getInstance();
					try {
						lobbyManager.startGame(context.server());
					} catch (Exception e) {
						DorvoBex.LOGGER.error("[Network] startGame failed (vote)", e);
						player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.arena_create_failed"));
					}
				} else {
					player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.start_confirm_count", count, need));
					broadcastLobbyState(context.server());
				}
			} else if (payload.action() == 2) {
				// Only once stage >= 1; enough votes return to stage 0 and clear all votes
				if (gsm.getLobbyStage() < 1) return;
				// Enough back votes return the lobby to stage 0 and clear every vote count, so
				// confirms must be gathered again from scratch.
				int count = gsm.registerLobbyBack(player.getUUID());
				if (count >= need) {
					gsm.setLobbyStage(0);
					gsm.resetLobbyVotes();
					for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
						p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.all_confirmed_back"));
					}
				} else {
					player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.back_confirm_count", count, need));
				}
				broadcastLobbyState(context.server());
			}
		});

		// Play-style switching: allowed in the lobby (anyone) or mid-game (GM/op only).
		ServerPlayNetworking.registerGlobalReceiver(SetPlayStylePayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			// A refused switch is dropped silently with no resync.
			if (!canSwitchPlayStyle(player)) return;
			applyPlayStyle(context.server(), player, payload.styleKey());
		});

		// Civilization terrain preset (lobby only)
		ServerPlayNetworking.registerGlobalReceiver(SetTerrainPresetPayload.TYPE, (payload, context) -> {
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			// Every request is logged with the phase and style before any check, so refused ones
			// show up in the log too.
			DorvoBex.LOGGER.info("[Net] SetTerrainPresetPayload received: presetKey={}, phase={}, playStyle={}",
				payload.presetKey(), gsm.getCurrentPhase(), gsm.getPlayStyle());
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) return;
			// Terrain is only editable in the Civilization playstyle; checked against the
			// server-side play style.
			if (!gsm.isCivilization()) {
				// Only the server's own play style counts here, whatever the client showed.
				notifyPlayer(context.player(), Component.translatable("survival-contract.msg.terrain_civ_only"));
				DorvoBex.LOGGER.warn("[Net] Rejected terrain preset: playStyle is {} (not CIVILIZATION)", gsm.getPlayStyle());
				return;
			}
			com.dorvobex.game.GameStateManager.TerrainPreset preset;
			try {
				// A null key becomes "", which matches no TerrainPreset constant. valueOf then
				// throws and the request is dropped.
				preset = com.dorvobex.game.GameStateManager.TerrainPreset.valueOf(
					payload.presetKey() == null ? "" : payload.presetKey().toUpperCase());
			} catch (IllegalArgumentException e) { return; }
			gsm.setTerrainPreset(preset);
			// This switch expression has no default and covers every preset, so adding a
			// TerrainPreset constant stops it compiling until that constant gets a case here.
			MutableComponent name = switch (preset) {
				case OVERWORLD -> Component.translatable("survival-contract.gui.terrain.preset_overworld");
				case MINER     -> Component.translatable("survival-contract.gui.terrain.preset_miner");
				case SNOW      -> Component.translatable("survival-contract.gui.terrain.preset_snow");
				case DESERT    -> Component.translatable("survival-contract.gui.terrain.preset_desert");
			};
			// Each online player gets the switch message and a fresh lobby state carrying the new
			// preset.
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
				p.sendSystemMessage(Component.translatable("survival-contract.msg.terrain_switched", name));
				sendLobbyState(p);
			}
		});

		// Generic style option (lobby): the value is clamped against the active provider's option list.
		ServerPlayNetworking.registerGlobalReceiver(StyleOptionPayload.TYPE, (payload, context) -> {
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY) return;
			// Validate styleId matches the currently-active addon (defends against stale GUI).
			if (!gsm.isAddon() || payload.styleId() == null || !payload.styleId().equalsIgnoreCase(gsm.getAddonStyleId())) return;
			com.dorvobex.api.ScPlayStyleProvider provider = gsm.getAddonProvider();
			if (provider == null) return;
			// Keys the provider does not declare are ignored. A declared key has its value passed
			// through opt.clamp before it is stored, and the loop stops at the first match.
			for (com.dorvobex.api.StyleOption opt : provider.options()) {
				if (opt.key().equals(payload.key())) {
					gsm.setStyleOption(opt.key(), opt.clamp(payload.value()));
					break;
				}
			}
			// Lobby state is pushed to everyone whether or not an option changed, so a stale
			// client view is corrected.
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) sendLobbyState(p);
		});

		// Set the number of envoys (lobby only, God's Lies only).
		ServerPlayNetworking.registerGlobalReceiver(SetEnvoyCountPayload.TYPE, (payload, context) -> {
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.LOBBY || !gsm.isGodsLies()) return;
			int count = payload.count();
			// The count must lie between 1 and the server's configured max players: with 10 slots,
			// 11 is ignored. The lobby state is broadcast regardless so the client display resets.
			if (count >= 1 && count <= context.server().getPlayerList().getMaxPlayers()) {
				gsm.setEnvoyCount(count);
			}
			broadcastLobbyState(context.server());
		});

		// Accusation book: player requests to open the book - sync their UI state
		ServerPlayNetworking.registerGlobalReceiver(OpenAccuseBookPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			// Served only during PLAYING under God's Lies. Players with no player state, or who
			// are eliminated, get a message instead of the book.
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isGodsLies()) return;
			if (!gsm.hasPlayerState(player.getUUID()) || gsm.isEliminated(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.eliminated_no_accuse_book"));
				return;
			}
			boolean envoy = gsm.isGodEnvoy(player.getUUID());
			// Envoys see their deduct charges and civilians their accuse charges, matching the
			// isEnvoy flag sent with them.
			int charges = envoy ? gsm.getDeductCharges(player.getUUID()) : gsm.getAccuseCharges(player.getUUID());
			java.util.List<AccuseBookStatePayload.BookPlayerEntry> alive = new java.util.ArrayList<>();
			// The list holds every online, living participant, the sender included. Self-targeting
			// is handled by each action receiver.
			for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
				if (!gsm.hasPlayerState(p.getUUID()) || gsm.isEliminated(p.getUUID())) continue;
				alive.add(new AccuseBookStatePayload.BookPlayerEntry(p.getUUID(), p.getName().getString()));
			}
			net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
				new AccuseBookStatePayload(envoy, charges, alive));
		});

		// Civilian accusation
		ServerPlayNetworking.registerGlobalReceiver(AccuseActionPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isGodsLies()) return;
			// An eliminated player's accusation is dropped without a message.
			if (gsm.isEliminated(player.getUUID())) return;
			if (gsm.isGodEnvoy(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.only_civilian_accuse"));
				return;
			}
			if (gsm.getAccuseCharges(player.getUUID()) <= 0) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.no_charge"));
				return;
			}
			java.util.UUID target = payload.target();
			// Targeting yourself maps to null, so a self-accusation is reported as an invalid
			// target, just like an offline or eliminated one.
			net.minecraft.server.level.ServerPlayer targetPlayer = target.equals(player.getUUID()) ? null : context.server().getPlayerList().getPlayer(target);
			if (targetPlayer == null || !gsm.hasPlayerState(target) || gsm.isEliminated(target)) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.accuse_target_invalid"));
				return;
			}
			// Only HIT and MISS are announced to everyone. Any other result is silent, but scores
			// are broadcast once the target has passed validation.
			com.dorvobex.game.GameStateManager.AccuseResult result = gsm.resolveAccusation(player.getUUID(), target);
			if (result == com.dorvobex.game.GameStateManager.AccuseResult.HIT) {
				for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
					p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.accuse_success",
						player.getName().getString(), targetPlayer.getName().getString()));
				}
			} else if (result == com.dorvobex.game.GameStateManager.AccuseResult.MISS) {
				for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
					p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.accuse_fail",
						player.getName().getString()));
				}
			}
			broadcastScores(context.server());
		});

		// God-hand deduction
		ServerPlayNetworking.registerGlobalReceiver(EnvoyDeductPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isGodsLies()) return;
			if (gsm.isEliminated(player.getUUID())) return;
			// A civilian sending a deduct packet is dropped silently, unlike the message a
			// civilian-only accusation gives an envoy.
			if (!gsm.isGodEnvoy(player.getUUID())) return;
			if (gsm.getDeductCharges(player.getUUID()) <= 0) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.no_charge"));
				return;
			}
			java.util.UUID target = payload.target();
			// An envoy may pick themselves: self resolves to the sender, not to null, and then
			// passes the same liveness checks.
			net.minecraft.server.level.ServerPlayer targetPlayer = target.equals(player.getUUID()) ? player : context.server().getPlayerList().getPlayer(target);
			if (targetPlayer == null || !gsm.hasPlayerState(target) || gsm.isEliminated(target)) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.deduct_target_invalid"));
				return;
			}
			gsm.envoyDeduct(player.getUUID(), target);
			broadcastScores(context.server());
		});

		// Relic
		ServerPlayNetworking.registerGlobalReceiver(UseRelicPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isGodsLies()) return;
			if (!gsm.hasPlayerState(player.getUUID()) || gsm.isEliminated(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.eliminated_no_relic"));
				return;
			}
			// Checks run in order: participation, relic obtained, relic not yet used. The first
			// failure sends its own message.
			if (!gsm.hasRelicObtained(player.getUUID())) { player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.relic_unusable")); return; }
			if (gsm.isRelicUsed(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.relic_already_used"));
				return;
			}
			// An envoy gets the living-player list to choose a link target and uses the relic
			// through ConfirmRelicLinkPayload. A civilian's relic is used at once.
			if (gsm.isGodEnvoy(player.getUUID())) {
				java.util.List<AccuseBookStatePayload.BookPlayerEntry> alive = new java.util.ArrayList<>();
				for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
					if (!gsm.hasPlayerState(p.getUUID()) || gsm.isEliminated(p.getUUID())) continue;
					alive.add(new AccuseBookStatePayload.BookPlayerEntry(p.getUUID(), p.getName().getString()));
				}
				net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, new RelicLinkStatePayload(alive));
			} else {
				gsm.useRelicCivilian(player);
			}
		});

		// Refresh token (reroll task)
		ServerPlayNetworking.registerGlobalReceiver(UseTaskRefreshPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isGodsLies()) return;
			if (!gsm.hasPlayerState(player.getUUID()) || gsm.isEliminated(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.eliminated_no_refresh"));
				return;
			}
			// The token is consumed before the reroll is tried. A false return means there was no
			// token to take.
			if (!gsm.consumeTaskRefreshToken(player)) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.no_refresh_token"));
				return;
			}
			com.dorvobex.task.TaskManager tm = com.dorvobex.task.TaskManager.getInstance();
			// The old task is captured before the reroll so the message can name both. When there
			// was none, the old-task part is an empty component.
			com.dorvobex.task.TaskManager.PlayerTask oldTask = tm.getActiveTask(player.getUUID());
			if (!tm.refreshTaskNow(player)) {
				// Refresh failed - refund token
				ItemStack refund = GameStateManager.createTaskRefreshToken();
				if (!player.getInventory().add(refund)) McCompat.drop(player, refund, false);
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.no_task_to_refresh"));
				return;
			}
			player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
			com.dorvobex.task.TaskManager.PlayerTask newTask = tm.getActiveTask(player.getUUID());
			player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.task_refreshed", com.dorvobex.task.TaskManager.taskDisplayName(newTask))
				.append(oldTask == null ? net.minecraft.network.chat.Component.empty()
					: net.minecraft.network.chat.Component.translatable("survival-contract.msg.old_task_prefix").append(com.dorvobex.task.TaskManager.taskDisplayName(oldTask)).append(net.minecraft.network.chat.Component.translatable("survival-contract.msg.old_task_suffix"))));
		});

		ServerPlayNetworking.registerGlobalReceiver(ConfirmRelicLinkPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isGodsLies()) return;
			if (!gsm.hasPlayerState(player.getUUID()) || gsm.isEliminated(player.getUUID())) return;
			if (!gsm.isGodEnvoy(player.getUUID())) return;
			java.util.UUID target = payload.target();
			// Self-linking maps to null and is reported as an invalid target.
			net.minecraft.server.level.ServerPlayer targetPlayer = target.equals(player.getUUID()) ? null : context.server().getPlayerList().getPlayer(target);
			if (targetPlayer == null || !gsm.hasPlayerState(target) || gsm.isEliminated(target)) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.link_target_invalid"));
				return;
			}
			gsm.confirmRelicLink(player, target);
		});

		// ── Prosecution and smuggling ──────────────────────────
		// Open prosecution panel: the parties of a pending prosecution see each other; anyone
		// else gets the full participant list.
		ServerPlayNetworking.registerGlobalReceiver(OpenProsecutePayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isStowaway()) return;
			if (!gsm.hasPlayerState(player.getUUID())) return;

			com.dorvobex.smuggle.SmuggleManager sm = com.dorvobex.smuggle.SmuggleManager.getInstance();
			// pendingPhase is true for either party of a pending case. The prosecutor check comes
			// first, so a player who is both prosecutor and suspect gets the prosecutor's view.
			boolean pendingPhase = sm.isAwaitingDecision(player.getUUID()) || sm.isProsecutorOfPending(player.getUUID());
			java.util.List<ProsecuteStatePayload.ProsecuteEntry> list = new java.util.ArrayList<>();
			int bribeTotal = 0;
			if (sm.isProsecutorOfPending(player.getUUID())) {
				// Prosecutor of a pending case: show the suspect and the bribe total (-1 until the room is entered).
				com.dorvobex.smuggle.SmuggleManager.PendingProsecution pp = sm.prosecutorPending(player.getUUID());
				net.minecraft.server.level.ServerPlayer initiator = context.server().getPlayerList().getPlayer(pp.initiator());
				// A party who is offline is left out, so the client gets an empty list.
				if (initiator != null) list.add(new ProsecuteStatePayload.ProsecuteEntry(initiator.getUUID(), initiator.getName().getString(), false));
				bribeTotal = sm.isRoomEntered(pp.initiator()) ? sm.bribeBagTotal(pp.initiator()) : -1;
			} else if (sm.isAwaitingDecision(player.getUUID())) {
				bribeTotal = -1;
				com.dorvobex.smuggle.SmuggleManager.PendingProsecution pp = sm.awaitingRecord(player.getUUID());
				net.minecraft.server.level.ServerPlayer prosecutor = context.server().getPlayerList().getPlayer(pp.prosecutor());
				if (prosecutor != null) list.add(new ProsecuteStatePayload.ProsecuteEntry(prosecutor.getUUID(), prosecutor.getName().getString(), false));
			} else {
				// List all participants, flagging teammates.
				for (net.minecraft.server.level.ServerPlayer p : context.server().getPlayerList().getPlayers()) {
					if (!gsm.hasPlayerState(p.getUUID())) continue;
					// In solo mode friend is always false. In team mode the sender appears in
					// their own list flagged as a friend.
					boolean friend = gsm.isTeamMode() && gsm.getPlayerTeam(p.getUUID()) == gsm.getPlayerTeam(player.getUUID());
					list.add(new ProsecuteStatePayload.ProsecuteEntry(p.getUUID(), p.getName().getString(), friend));
				}
			}
			net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
				new ProsecuteStatePayload(pendingPhase, bribeTotal, list));
		});

		// Prosecution action: either the prosecutor deciding on a pending case, or starting a new one.
		ServerPlayNetworking.registerGlobalReceiver(ProsecuteActionPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isStowaway()) return;
			if (!gsm.hasPlayerState(player.getUUID())) return;

			com.dorvobex.smuggle.SmuggleManager sm = com.dorvobex.smuggle.SmuggleManager.getInstance();
			com.dorvobex.smuggle.SmuggleManager.PendingProsecution ppAsProsecutor = sm.prosecutorPending(player.getUUID());
			// This is a decision only when the sender prosecutes a pending case, the suspect has
			// entered the room, and the target is that suspect. Every other case falls through to
			// starting a new prosecution.
			if (ppAsProsecutor != null && sm.isRoomEntered(ppAsProsecutor.initiator())
					&& payload.target().equals(ppAsProsecutor.initiator())) {
				// Prosecutor deciding on the suspect in the room
				sm.decide(context.server(), player.getUUID(), ppAsProsecutor.initiator(), payload.action());
				return;
			}
			// Prosecutor confirming their target.
			net.minecraft.server.level.ServerPlayer target = payload.target().equals(player.getUUID()) ? null : context.server().getPlayerList().getPlayer(payload.target());
			if (target == null || !gsm.hasPlayerState(target.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.prosecutor_target_invalid"));
				return;
			}
			// In team mode a teammate cannot be prosecuted.
			if (gsm.isTeamMode() && gsm.getPlayerTeam(target.getUUID()) == gsm.getPlayerTeam(player.getUUID())) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.prosecutor_friendly_only"));
				return;
			}
			sm.initiate(player, target);
		});

		// Open own smuggle bag (stowaway, while playing)
		ServerPlayNetworking.registerGlobalReceiver(OpenBagPayload.TYPE, (payload, context) -> {
			net.minecraft.server.level.ServerPlayer player = context.player();
			com.dorvobex.game.GameStateManager gsm = com.dorvobex.game.GameStateManager.getInstance();
			if (gsm.getCurrentPhase() != com.dorvobex.game.GameStateManager.GamePhase.PLAYING || !gsm.isStowaway()) return;
			if (!gsm.hasPlayerState(player.getUUID())) return;
			// Both the phase and the participant check must pass before SmuggleManager opens the
			// bag chosen by the flag.
			SmuggleManager.getInstance().openBag(player, payload.bribe());
		});

		DorvoBex.LOGGER.info("Networking payloads registered.");
	}

	/** Sync all challenge states and the task text to the player. */
	public static void sendSync(net.minecraft.server.level.ServerPlayer player) {
		// Builds the player's whole view from current state, then sends it followed by the task
		// text, so both arrive on every sync.
		UUID id = player.getUUID();
		ChallengeManager cm = ChallengeManager.getInstance();
		GameStateManager gsm = GameStateManager.getInstance();
		ProfessionManager pm = ProfessionManager.getInstance();

		List<ChallengeSyncPayload.Entry> entries = new ArrayList<>();
		for (Challenge c : cm.getAllChallenges()) {
			boolean isEnabled;
			// rule_ ids and environment-section challenges show the global flag. Everything else
			// shows whether this player has selected it.
			if (c.getId().startsWith("rule_") || "environment".equals(c.getSection())) {
				isEnabled = gsm.isRuleActive(c.getId());
			} else {
				isEnabled = cm.getPlayerChallenges(id).contains(c.getId());
			}
			// customValue is 0 for challenges that are neither customizable nor inv_slot_lock, so
			// the client gets no stale value for them.
			entries.add(new ChallengeSyncPayload.Entry(
				c.getId(),
				isEnabled,
				(c.isCustomizable() || "inv_slot_lock".equals(c.getId())) ? c.getCustomValue() : 0,
				c.getDisplayName(),
				c.getDescription(),
				c.getBaseScore(),
				c.getPenaltyScore(),
				c.isCustomizable(),
				c.getIconItemId(),
				c.getSection()
			));
		}

		// Both bans stay "" outside team mode or for a player on neither RED nor BLUE.
		String myBan = "";
		String enemyBan = "";
		if (gsm.isTeamMode()) {
			com.dorvobex.game.GameStateManager.Team myTeam = gsm.getPlayerTeam(id);
			if (myTeam == com.dorvobex.game.GameStateManager.Team.RED || myTeam == com.dorvobex.game.GameStateManager.Team.BLUE) {
				com.dorvobex.game.GameStateManager.Team enemy =
					myTeam == com.dorvobex.game.GameStateManager.Team.RED
						? com.dorvobex.game.GameStateManager.Team.BLUE
						: com.dorvobex.game.GameStateManager.Team.RED;
				myBan = gsm.getTeamBans().getOrDefault(myTeam, "");
				enemyBan = gsm.getTeamBans().getOrDefault(enemy, "");
			}
		}

		// Sync each event's [min, max] intervals as "NAME:min:max"
		List<String> intervals = new ArrayList<>();
		// One string per EventType in enum order, reading indexes 0 and 1 of getEventInterval. A
		// pair [60, 180] for an event named NAME is sent as "NAME:60:180".
		for (com.dorvobex.event.RandomEventManager.EventType type
				: com.dorvobex.event.RandomEventManager.EventType.values()) {
			int[] r = gsm.getEventInterval(type.name());
			intervals.add(type.name() + ":" + r[0] + ":" + r[1]);
		}

		// The initial score adds the event bonus to the score excluding bans, the same figure
		// broadcastScores shows in the lobby. Mode and goal go out lower-cased while phase keeps
		// its enum case. A random goal is sent as "RANDOM" and no goal as "".
		ChallengeSyncPayload payload = new ChallengeSyncPayload(
			entries,
			pm.getPlayerProfession(id).name(),
			gsm.calculateInitialScoreExcludingBans(id) + gsm.getEventScoreBonus(id),
			gsm.getGameMode().name().toLowerCase(),
			gsm.isRandomFinalGoal() ? "RANDOM" : (gsm.getCurrentFinalGoal() == null ? "" : gsm.getCurrentFinalGoal().name().toLowerCase()),
			gsm.getCurrentPhase().name(),
			remainingSecondsPayload(gsm),
			gsm.getFreezeSecondsRemaining(),
			gsm.getGameDurationMinutes(),
			new ArrayList<>(gsm.getEnabledEventsFor(id)),
			myBan,
			enemyBan,
			gsm.getDeathPenalty(),
			intervals
		);
		ServerPlayNetworking.send(player, payload);
		// The task text goes in a separate payload so sendTaskUpdate can refresh it alone without
		// rebuilding the challenge list.
		ServerPlayNetworking.send(player, new TaskSyncPayload(buildTaskText(player)));
	}

	/** Send current task text to client (call on every task change). */
	public static void sendTaskUpdate(net.minecraft.server.level.ServerPlayer player) {
		// Sends only the task line. Use it on task changes where the challenge state is unchanged.
		ServerPlayNetworking.send(player, new TaskSyncPayload(buildTaskText(player)));
	}

	/** Build task display text. */
	public static Component buildTaskText(net.minecraft.server.level.ServerPlayer player) {
		TaskManager.PlayerTask t =
			TaskManager.getInstance().getActiveTask(player.getUUID());
		// Without an active task the HUD gets a translatable placeholder, not an empty line.
		if (t == null) return Component.translatable("survival-contract.gui.hud.no_task");
		// Build expire timer
		long remainSec = Math.max(0, (t.expireTick - player.level().getGameTime()) / 20);
		// Legacy section-sign formatting codes colour the tier tag. S and A each get their own
		// colour, every other tier shares a third, and §f switches the task name to white.
		String tierColor = switch (t.tier) {
			case S -> "§c";
			case A -> "§6";
			default -> "§7";
		};
		// remainSec is the ticks left until expireTick divided by 20 ticks per second, floored at
		// 0 once expired. 1830 ticks gives 91 seconds, shown as "01:31". Minutes are not capped at
		// 59, so 6000 seconds shows as "100:00".
		String timeStr = String.format("%02d:%02d", remainSec / 60, remainSec % 60);
		// The resulting line reads tier tag, task name, then current/required progress and the
		// mm:ss timer.
		return Component.literal(tierColor + "[" + t.tier + "] §f")
			.append(com.dorvobex.task.TaskManager.taskDisplayName(t))
			.append(Component.literal(" §e" + t.currentAmount + "/" + t.requiredAmount + " §b" + timeStr));
	}

	private static int remainingSecondsPayload(GameStateManager gsm) {
		long ticks = gsm.getRemainingTimeTicks();
		// A negative tick count is sent as -1. Otherwise integer division floors the ticks to
		// whole seconds, so 1250 ticks becomes 62.
		if (ticks < 0) return -1;
		return (int)(ticks / 20);
	}

	// ================================================================
	// Helpers
	// ================================================================

	public static void broadcastScores(MinecraftServer server) {
		GameStateManager gsm = GameStateManager.getInstance();
		// In the lobby each row shows the projected starting score, and lobby spectators show 0.
		// Once past the lobby the live score from getScore is sent.
		boolean lobby = gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY;
		List<ScoreSyncPayload.ScoreEntry> entries = new ArrayList<>();
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			boolean spec = gsm.isLobbySpectator(p.getUUID());
			int score = lobby
				? (spec ? 0 : gsm.calculateInitialScoreExcludingBans(p.getUUID()) + gsm.getEventScoreBonus(p.getUUID()))
				: gsm.getScore(p.getUUID());
			entries.add(new ScoreSyncPayload.ScoreEntry(
				p.getName().getString(),
				score,
				spec ? com.dorvobex.game.GameStateManager.Team.NONE : gsm.getPlayerTeam(p.getUUID())
			));
		}
		// One list covering every online player is built first, and that same payload is then sent
		// to all of them.
		ScoreSyncPayload payload = new ScoreSyncPayload(entries);
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			ServerPlayNetworking.send(p, payload);
		}
	}
}
