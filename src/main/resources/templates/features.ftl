<#-- The channel variables of BEManager.updateModel's feature keys. -->
<#assign features = ["flushJbOnDtx", "jb_msec", "jitterBuffer", "sendLinearRtpTimestamps", "timer_name", "noLatencyConference", "lowLatencyConference", "fixAudioDelayAfterPtimeMismatch"]>
