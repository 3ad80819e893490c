CREATE TABLE goods (
    id    BIGINT AUTO_INCREMENT PRIMARY KEY,
    name  VARCHAR(255),
    code  VARCHAR(64),
    title VARCHAR(255)
);
