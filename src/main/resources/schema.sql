-- voiceConfigurationService database: the tables and columns its SQL reads and writes.
-- IPv4 addresses are stored as the signed int that Guava's InetAddresses.coerceToInteger gives.

CREATE TABLE ConfigFarm (
  farmId BIGINT AUTO_INCREMENT PRIMARY KEY,
  farmUid VARCHAR(255),
  region VARCHAR(255),
  coreVip VARCHAR(255),
  beVip VARCHAR(255),
  feVip VARCHAR(255),
  outboundProxy VARCHAR(255),
  dataCenter INT NOT NULL DEFAULT 0
);

CREATE TABLE ConfigDomain (
  domainId BIGINT AUTO_INCREMENT PRIMARY KEY,
  domainUid VARCHAR(255),
  farmId BIGINT,
  name VARCHAR(255),
  vccUrl VARCHAR(255),
  status INT NOT NULL DEFAULT 0,
  language INT NOT NULL DEFAULT 0,
  timeZone VARCHAR(255),
  type INT NOT NULL DEFAULT 0,
  referTransfer INT NOT NULL DEFAULT 0
);

CREATE TABLE ConfigUser (
  userId BIGINT AUTO_INCREMENT PRIMARY KEY,
  userUid VARCHAR(255),
  domainId BIGINT
);

CREATE TABLE ConfigStation (
  stationId BIGINT AUTO_INCREMENT PRIMARY KEY,
  stationUid VARCHAR(255),
  domainId BIGINT,
  username VARCHAR(255),
  number VARCHAR(255),
  password VARCHAR(255),
  ha1 VARCHAR(255)
);

CREATE TABLE ConfigNumber (
  numberId BIGINT PRIMARY KEY,
  number VARCHAR(255),
  userId BIGINT,
  intlCode INT NOT NULL DEFAULT 0,
  countryCode INT NOT NULL DEFAULT 0,
  areaCode INT NOT NULL DEFAULT 0
);

-- domainUid is compared with String.contentEquals, so it is never NULL: '' for rows of no domain.
CREATE TABLE ConfigFeature (
  featureId BIGINT AUTO_INCREMENT PRIMARY KEY,
  domainUid VARCHAR(255) NOT NULL DEFAULT '',
  feature VARCHAR(255),
  featureStatus INT NOT NULL DEFAULT 0
);

CREATE TABLE ConfigSound (
  soundId BIGINT AUTO_INCREMENT PRIMARY KEY,
  domainId BIGINT,
  path VARCHAR(255),
  type INT NOT NULL DEFAULT 0
);

CREATE TABLE ConfigCodecProfiles (
  codecId BIGINT AUTO_INCREMENT PRIMARY KEY,
  codecUid VARCHAR(255),
  flag INT NOT NULL DEFAULT 0,
  codecs VARCHAR(255),
  ptime INT NOT NULL DEFAULT 0,
  ptype INT NOT NULL DEFAULT 0
);

CREATE TABLE ConfigSipProviders (
  providerId BIGINT AUTO_INCREMENT PRIMARY KEY,
  providerUid VARCHAR(255),
  name VARCHAR(255),
  flags BIGINT NOT NULL DEFAULT 0,
  fromUser VARCHAR(255),
  fromDomain VARCHAR(255),
  toDomain VARCHAR(255),
  codecId BIGINT,
  inboundDelay BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE ConfigSipProviderErrorCodes (
  errorCodeId BIGINT AUTO_INCREMENT PRIMARY KEY,
  sipCode INT NOT NULL,
  resultString VARCHAR(255),
  providerId BIGINT
);

CREATE TABLE StateDialog (
  dialogId BIGINT AUTO_INCREMENT PRIMARY KEY,
  ipv4 INT NOT NULL DEFAULT 0,
  hostname VARCHAR(255),
  callId VARCHAR(255),
  vccCallId VARCHAR(255),
  uuid VARCHAR(255),
  bridgeUuid VARCHAR(255),
  haUuid VARCHAR(255),
  monitorUuid VARCHAR(255),
  monitorMode INT NOT NULL DEFAULT 0,
  sipToUser VARCHAR(255),
  providerId BIGINT NOT NULL DEFAULT 0,
  toTag VARCHAR(255),
  fromTag VARCHAR(255),
  state INT NOT NULL DEFAULT 0,
  domainUid VARCHAR(255),
  userUid VARCHAR(255),
  eventId VARCHAR(255),
  direction INT NOT NULL DEFAULT 0,
  contact VARCHAR(255),
  contactHost INT NOT NULL DEFAULT 0,
  bridged INT NOT NULL DEFAULT 0,
  region VARCHAR(255),
  carrier VARCHAR(255),
  rowTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE StateRegistration (
  stationId BIGINT,
  username BIGINT,
  contact VARCHAR(255),
  expires INT NOT NULL DEFAULT 0,
  ip INT NOT NULL DEFAULT 0,
  port INT NOT NULL DEFAULT 0,
  uacIp INT NOT NULL DEFAULT 0,
  uacPort INT NOT NULL DEFAULT 0
);

CREATE TABLE StateConference (
  conferenceId BIGINT AUTO_INCREMENT PRIMARY KEY,
  domainId BIGINT,
  conferenceUid VARCHAR(255),
  inboundUuid VARCHAR(255),
  outboundUuid VARCHAR(255),
  ipv4 INT NOT NULL DEFAULT 0,
  eventId VARCHAR(255),
  rowTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE StateConferenceMember (
  conferenceId VARCHAR(255),
  uuid VARCHAR(255),
  memberId VARCHAR(255),
  rowTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
