-- Stand-in of the platform host: the plainest schema of the t_* tables that the parts name.
create table t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100));
create table t_meta_bizapp_l (fid varchar(36), flocaleid varchar(20), fname varchar(200));
create table t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fmodeltype varchar(50), ftype varchar(10), fparentid varchar(36));
create table t_meta_formdesign_l (fid varchar(36), flocaleid varchar(20), fname varchar(200));
create table t_bas_kingscriptlib (fid bigint primary key, fseq int, fscripttype varchar(50));
create table t_bas_kingscriptlib_l (fid bigint, flocaleid varchar(20), fcomment varchar(2000));
create table t_sec_user (fid bigint primary key, ftruename varchar(200));
create table t_meta_scriptrelpage (fid bigint primary key, fpageid varchar(36), fscriptid varchar(36), fenable char(1));
create table t_devp_sqlscriptlog (fpkname varchar(100), fappnum varchar(100), fversion varchar(50), ffilename varchar(200));
