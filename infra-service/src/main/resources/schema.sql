CREATE TABLE IF NOT EXISTS message_queue_record (
    id               BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    trace_id         VARCHAR(64),
    topic            VARCHAR(255),
    tags             VARCHAR(255),
    message_id       VARCHAR(128),
    message          TEXT,
    kind             VARCHAR(16),
    application_name VARCHAR(128),
    status           VARCHAR(32),
    check_status     VARCHAR(16),
    retry_num        INT,
    echo_timeout     DATETIME,
    del_status       INT          NOT NULL DEFAULT 0,
    gmt_create       DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    gmt_modify       DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_trace_id (trace_id),
    KEY idx_message_id (message_id),
    KEY idx_gmt_create (gmt_create)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS i18n_properties (
    id              BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    source_language VARCHAR(16),
    target_language VARCHAR(16) NOT NULL,
    key_md5         CHAR(32)    NOT NULL,
    `key`           TEXT        NOT NULL,
    message         TEXT,
    UNIQUE KEY uk_key_md5_language (key_md5, target_language)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS image_risk_record (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    channel     VARCHAR(64),
    image_id    VARCHAR(64),
    image_url   VARCHAR(1024),
    suggestion  VARCHAR(16),
    label       VARCHAR(32),
    del_status  INT          NOT NULL DEFAULT 0,
    gmt_create  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    gmt_modify  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_channel_image_id (channel, image_id)
) DEFAULT CHARSET = utf8mb4;
