-- Stand-in for the host program: the host's own tables that the plug-in and this stand-in read.
CREATE TABLE IF NOT EXISTS mst_service (service_id INT PRIMARY KEY, service_key VARCHAR(50) NOT NULL, old_type TINYINT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS mst_project (project_id INT PRIMARY KEY, service_id INT NOT NULL, project_key VARCHAR(50) NOT NULL, project_name VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS mst_plugin (plugin_name VARCHAR(100) PRIMARY KEY, version VARCHAR(20) NOT NULL);
CREATE TABLE IF NOT EXISTS mst_process (process_id INT PRIMARY KEY, delete_flg TINYINT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS tran_bug (bug_id INT PRIMARY KEY, service_id INT NOT NULL, project_id INT NOT NULL, process_id INT, alias_bug_id INT NOT NULL, delete_flg TINYINT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS tran_service_bug (bug_id INT PRIMARY KEY, service_id INT NOT NULL, project_id INT NOT NULL DEFAULT 0, alias_bug_id INT NOT NULL, delete_flg TINYINT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS tran_bug_field (bug_id INT NOT NULL, service_id INT NOT NULL, project_id INT NOT NULL, field_id INT NOT NULL, extra_value INT);
CREATE TABLE IF NOT EXISTS tran_service_bug_field (bug_id INT NOT NULL, service_id INT NOT NULL, project_id INT NOT NULL, field_id INT NOT NULL, extra_value INT);
CREATE TABLE IF NOT EXISTS mst_metadata (id INT PRIMARY KEY, service_id INT NOT NULL, name_code VARCHAR(50) NOT NULL);
CREATE TABLE IF NOT EXISTS mst_metadata_value (id INT PRIMARY KEY, metadata_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS tran_service_bug_related_project (bug_id INT NOT NULL, service_id INT NOT NULL, project_id INT NOT NULL, process_id INT);
