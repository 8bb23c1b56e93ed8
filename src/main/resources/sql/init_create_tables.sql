CREATE TABLE IF NOT EXISTS plugin_mst_repository_settings (
  repo_id INT NOT NULL AUTO_INCREMENT,
  service_id INT NOT NULL,
  repo_type INT NOT NULL DEFAULT 1,
  repo_setting_enable TINYINT NOT NULL DEFAULT 0,
  repo_name VARCHAR(255),
  repo_path VARCHAR(2048) NOT NULL,
  repo_user_name VARCHAR(255),
  repo_password TEXT,
  repo_private_key TEXT,
  repo_pass_phrase TEXT,
  port_number INT,
  user_id INT,
  setting_update_date DATETIME,
  sync_date DATETIME,
  PRIMARY KEY (repo_id),
  KEY idx_service (service_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_mst_repository_project (
  repo_id INT NOT NULL,
  project_id INT NOT NULL,
  PRIMARY KEY (repo_id, project_id),
  KEY idx_project (project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_repository_sync_error (
  id INT NOT NULL AUTO_INCREMENT,
  repo_id INT,
  error_id INT NOT NULL,
  error_msg_en VARCHAR(1000),
  error_msg_ja VARCHAR(1000),
  update_date DATETIME NOT NULL,
  PRIMARY KEY (id),
  KEY idx_repo (repo_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_repository_revision (
  id BIGINT NOT NULL AUTO_INCREMENT,
  repo_id INT NOT NULL,
  ext_revision BIGINT NOT NULL,
  author VARCHAR(255),
  date DATETIME(3),
  message VARCHAR(500),
  PRIMARY KEY (id),
  KEY idx_bug (repo_id, id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_repository_file (
  id INT NOT NULL AUTO_INCREMENT,
  revision_id BIGINT NOT NULL,
  ext_file_name VARCHAR(2048) NOT NULL,
  change_type INT NOT NULL,
  line_count_insert INT NULL,
  line_count_delete INT NULL,
  line_count_update INT NULL,
  PRIMARY KEY (id),
  KEY idx_revision (revision_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_bug (
  repo_id INT NOT NULL,
  project_id INT NOT NULL,
  bug_id INT NOT NULL,
  repo_revision_id BIGINT NOT NULL,
  KEY idx_bug (repo_id, project_id, bug_id),
  KEY idx_revision (repo_revision_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
