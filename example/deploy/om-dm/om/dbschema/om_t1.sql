create table t_om_demo(fid bigint primary key, fname varchar(50));
insert into t_om_demo values (1, 'first');
