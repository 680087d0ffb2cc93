/*
 * Names capability flags by position: each constant's ordinal is its bit in Capabilities and in
 * the stored decimal value, so Omicron at 2 is worth 4, and inserting or reordering constants
 * changes what stored values mean.
 */
package com.motorola.ptt.capabilities;

public enum CapabilitiesIndex {
    Omega,
    VoiceNotes,
    Omicron,
    FullDuplex,
    OldLocation,
    CrowdCall,
    ForceOmicron,
    DigDisabled,
    OpusVoiceNote,
    PcAudioQuality,
    FdAudioQuality,
    CbsApn,
    P2pMobileNetwork,
    P2pWiFi,
    Message,
    MessageCrowd,
    Image,
    ImageCrowd,
    Location,
    LocationCrowd,
    OpusVoiceNoteCrowd,
    File,
    FileCrowd,
    Enterprise,
    Presence,
    PrivateFleet,
    LockedAccount,
    Contact,
    ContactCrowd,
    Encryption,
    RecordPtt,
    MultipleAdminsGroups,
    LiveLocation,
    All
}
